package app.card.packet;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Values kept encrypted under the app's own key (KeyCrypto.initKeys), as Base64 of IV and cipher text.
 */
public class CryptoUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            byte[] body = KeyCrypto.encrypt(value.getBytes(StandardCharsets.UTF_8), KeyCrypto.getAppKey(), iv);
            return Base64.getEncoder().encodeToString(ByteUtils.concat(iv, body));
        } catch (RuntimeException e) {
            AppLog.error("CryptoUtils", "encrypt failed: " + e);
            return null;
        }
    }

    public static String decrypt(Object value) {
        try {
            byte[] data = Base64.getDecoder().decode(value.toString());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KeyCrypto.getAppKey(), "AES"),
                    new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(Arrays.copyOfRange(data, 16, data.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            AppLog.error("CryptoUtils", "decrypt failed: " + e);
            return null;
        }
    }

    /** The card id as the guard keeps it: without surrounding blanks. */
    public static String formatCardId(String cardId) {
        return cardId == null ? "" : cardId.trim();
    }
}
