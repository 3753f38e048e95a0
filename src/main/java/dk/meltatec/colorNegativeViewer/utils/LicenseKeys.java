/*
 * Supplies the key used to check Play Billing purchases and verifies a purchase's JSON against its
 * signature.
 */
package dk.meltatec.colorNegativeViewer.utils;

import java.io.IOException;

public class LicenseKeys {

    public static String getPublicKey() {

        // Create public key
        String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        return publicKey;
    }

    public static boolean verifyPurchase(com.android.billingclient.api.Purchase purchase) {
        try {
            // Passes the purchase's original JSON and signature to SignatureVerifier along with
            // the public key.
            return SignatureVerifier.verify(getPublicKey(), purchase.getOriginalJson(), purchase.getSignature());

        } catch (IOException e) {
            // An IOException counts as a failed verification, so the purchase is rejected rather
            // than the error being passed on.
            e.printStackTrace();
            return false;
        }
    }
}
