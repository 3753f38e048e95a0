/*
 * Verifies a purchase in three steps: it rebuilds the RSA public key from its Base64 X.509 form,
 * decodes the Base64 signature, and checks it against the UTF-8 bytes of the signed data. A wrong
 * signature or bad signature encoding gives false. A key that cannot be read throws IOException,
 * and a missing algorithm throws RuntimeException. Everything is static and no state is kept.
 */
package dk.meltatec.colorNegativeViewer.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of a purchase: SHA1withRSA over the purchase JSON, with the app's
 * Base64 encoded X.509 RSA public key.
 */
public class SignatureVerifier {
    private static final String TAG = "SignatureVerifier";

    /**
     * @throws IOException when the public key cannot be read as a Base64 encoded RSA key
     */
    public static boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        // Empty or null input returns false before any decoding, so missing data never throws.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // The key is decoded first, so a key that cannot be read throws IOException out of verify
        // instead of returning false.
        PublicKey key = generatePublicKey(base64PublicKey);

        byte[] signatureBytes;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is turned into
            // false here.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding of the signature failed.");
            return false;
        }

        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(key);
            // The exact UTF-8 bytes are checked, so any change to the signed string, even in
            // spacing or field order, fails verification.
            signatureAlgorithm.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA1withRSA implementation says nothing about the purchase, so it
            // propagates unchecked instead of returning false.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.w(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w(TAG, "Signature exception.");
        }
        // Reached only after a key or signature exception has been logged.
        return false;
    }

    private static PublicKey generatePublicKey(String base64PublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            // Both key data that is not a valid X.509 RSA key and bad Base64 become IOException,
            // with the original cause attached.
            throw new IOException("Invalid public key: " + e.getMessage(), e);
        }
    }
}
