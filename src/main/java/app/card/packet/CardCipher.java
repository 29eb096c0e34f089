package app.card.packet;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The time stream of BLE card packets: a 32-bit value that a reader with the same key and time
 * derives too.
 */
public class CardCipher {
    private static CardCipher instance;

    public static CardCipher getInstance() {
        if (instance == null) {
            instance = new CardCipher();
        }
        return instance;
    }

    /** The first four bytes of AES-128 (ECB) of the time, big-endian in a zero-filled block, under key. */
    public long deriveStream(byte[] key, long time) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] block = ByteBuffer.allocate(16).putLong(time).array();
        byte[] out = cipher.doFinal(block);
        return ByteBuffer.wrap(out, 0, 4).getInt() & 0xFFFFFFFFL;
    }
}
