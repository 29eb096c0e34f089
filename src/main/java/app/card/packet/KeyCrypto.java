package app.card.packet;

import android.content.Context;
import android.content.SharedPreferences;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key work of the card exchange: ECDH on secp160r1 (public keys are X||Y, 20 bytes each; private
 * keys 21 bytes), AES-128-CBC, RSA under a reader's X.509 key, and the app's own key.
 */
public class KeyCrypto {
    private static final String TAG = "KeyCrypto";
    private static final int COORDINATE_SIZE = 20;
    private static final int PRIVATE_KEY_SIZE = 21;
    private static final X9ECParameters CURVE = CustomNamedCurves.getByName("secp160r1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static byte[] appKey;

    /** A head holding the key format and the body's length, and the body, the cipher text. */
    public static class EncryptedData {
        public final byte[] head;
        public final byte[] body;

        public EncryptedData(byte[] head, byte[] body) {
            this.head = head;
            this.body = body;
        }
    }

    /** A new key pair: "publicKey" 40 bytes, "privateKey" 21 bytes. */
    public static HashMap<String, byte[]> generateKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        HashMap<String, byte[]> map = new HashMap<>();
        map.put("publicKey", ByteUtils.concat(fixed(q.getAffineXCoord().toBigInteger(), COORDINATE_SIZE),
                fixed(q.getAffineYCoord().toBigInteger(), COORDINATE_SIZE)));
        map.put("privateKey", fixed(((ECPrivateKeyParameters) pair.getPrivate()).getD(), PRIVATE_KEY_SIZE));
        return map;
    }

    /** The 20-byte X coordinate of the shared point; null when either key is not a valid one. */
    public static byte[] deriveSharedSecret(byte[] publicKey, byte[] privateKey) {
        try {
            BigInteger x = new BigInteger(1, Arrays.copyOfRange(publicKey, 0, COORDINATE_SIZE));
            BigInteger y = new BigInteger(1, Arrays.copyOfRange(publicKey, COORDINATE_SIZE, publicKey.length));
            ECPoint q = CURVE.getCurve().validatePoint(x, y);
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(new ECPrivateKeyParameters(new BigInteger(1, privateKey), DOMAIN));
            return fixed(agreement.calculateAgreement(new ECPublicKeyParameters(q, DOMAIN)), COORDINATE_SIZE);
        } catch (RuntimeException e) {
            AppLog.error(TAG, "shared secret failed: " + e.getMessage());
            return null;
        }
    }

    /** AES-128-CBC with PKCS#5 padding; null on failure. */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv, 0, 16));
            return cipher.doFinal(data);
        } catch (Exception e) {
            AppLog.error(TAG, "aes failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * data encrypted (RSA, PKCS#1 v1.5) under the reader's X.509 public key. The head is the format
     * byte and the body's length in two big-endian bytes. Null on failure.
     */
    public static EncryptedData encrypt(int format, byte[] rsaPublicKey, byte[] data) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsaPublicKey));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] body = cipher.doFinal(data);
            byte[] head = {(byte) format, (byte) (body.length >> 8), (byte) body.length};
            return new EncryptedData(head, body);
        } catch (Exception e) {
            AppLog.error(TAG, "rsa failed: " + e.getMessage());
            return null;
        }
    }

    /** Loads the app's own AES key, or makes and keeps one on first use. */
    public static boolean initKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ac_keys", Context.MODE_PRIVATE);
        String stored = prefs.getString("appKey", null);
        if (stored == null) {
            byte[] key = new byte[16];
            RANDOM.nextBytes(key);
            stored = Base64.getEncoder().encodeToString(key);
            prefs.edit().putString("appKey", stored).apply();
        }
        appKey = Base64.getDecoder().decode(stored);
        return true;
    }

    static byte[] getAppKey() {
        return appKey;
    }

    private static byte[] fixed(BigInteger value, int size) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[size];
        int copy = Math.min(raw.length, size);
        System.arraycopy(raw, raw.length - copy, out, size - copy, copy);
        return out;
    }
}
