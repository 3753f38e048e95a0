package dk.meltatec.colorNegativeViewer.utils;

import java.io.IOException;

public class LicenseKeys {

    public static String getPublicKey() {

        // Create public key
        String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        return publicKey;
    }

    /**
     * An IOException during verification counts as not verified.
     */
    public static boolean verifyPurchase(com.android.billingclient.api.h purchase) {
        try {
            return SignatureVerifier.verify(getPublicKey(), purchase.e(), purchase.f());

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
