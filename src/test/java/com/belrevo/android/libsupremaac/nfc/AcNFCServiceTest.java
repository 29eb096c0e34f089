/*
 * Robolectric tests that act as an NFC reader toward AcNFCService by calling processCommandApdu
 * directly. APDUs are built as CLA 0, INS, P1, P2 and a one-byte length, and each response ends in
 * a two-byte status word that sw and data split off. A session is select, then a reader key: RSA
 * sent whole or in chunks with a total length, or an ECC key. After that, card data is read in
 * 128-byte chunks until OK. RSA packets start with a type byte and a two-byte length, and ECC
 * packets are decrypted with the shared secret. Other tests cover refusals, an inactive card and
 * the serial rule, where error 818 is reported through the NfcEventListener.
 */
package com.belrevo.android.libsupremaac.nfc;

import app.card.packet.ByteUtils;
import app.card.packet.KeyCrypto;

import com.alberex.AirfobModule;
import com.belrevo.android.libsupremaac.SupremaAc;
import com.talsania.MainActivity;
import com.talsania.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A reader's APDU sequences against the service that Android would bind. */
@RunWith(RobolectricTestRunner.class)
public class AcNFCServiceTest extends TestApp {
    /**
     * Written in hex so it can be compared with ByteUtils.toHex of the decrypted card data.
     */
    static final String CARD = "0A1B2C3D4E5F";
    static final byte[] OK = {(byte) 0x90, 0x00};
    static final byte[] ERROR = {0x6F, 0x00};
    /**
     * MORE_KEY asks the reader for the next key chunk; MORE_DATA tells it to ask for the next
     * card-data chunk.
     */
    static final byte[] MORE_KEY = {0x63, (byte) 0xF1};
    static final byte[] MORE_DATA = {0x62, (byte) 0xF1};

    ActivityController<MainActivity> app;
    AirfobModule airfob;
    AcNFCService service;
    final List<String> events = new ArrayList<>();

    @Before
    public void startAppAndService() {
        app = TestApp.start();
        airfob = TestApp.airfob();
        TestApp.call(p -> airfob.initialize(false, p));
        SupremaAc.getInstance().setEventListener(null, new SupremaAc.NfcEventListener() {
            @Override
            public void onSendData(int result, int cmd) {
                events.add("sent " + result);
            }

            @Override
            public void onError(int errorCode) {
                events.add("error " + errorCode);
            }
        });
        // Building the service directly lets tests send APDUs without an NFC controller.
        service = Robolectric.buildService(AcNFCService.class).create().get();
    }

    void addCard(String json) {
        TestApp.call(p -> airfob.addCard(json, "site-1", p));
    }

    public static byte[] apdu(int p1, int ins, int p2, byte[] payload) {
        // For example, apdu(0x04, 0xA4, 0x00, {1}) gives 00 A4 04 00 01 01; Lc is one byte, so
        // payloads must stay under 256 bytes.
        return ByteUtils.concat(new byte[]{0x00, (byte) ins, (byte) p1, (byte) p2, (byte) payload.length}, payload);
    }

    byte[] send(byte[] apdu) {
        return service.processCommandApdu(apdu, null);
    }

    byte[] select() {
        return send(apdu(0x04, 0xA4, 0x00, new byte[]{(byte) 0xF0, 0, 0, 0, 0, 0, 1}));
    }

    byte[] serial(int serial) {
        // The serial goes out as four big-endian bytes, for example 305419896 as 12 34 56 78.
        return send(apdu(0x14, 0xDA, 0x00, ByteBuffer.allocate(4).putInt(serial).array()));
    }

    byte[] cardData() {
        // A bare four-byte command with no length or payload.
        return send(new byte[]{0x00, (byte) 0xCA, 0x12, 0x00});
    }

    static byte[] sw(byte[] response) {
        return Arrays.copyOfRange(response, response.length - 2, response.length);
    }

    static byte[] data(byte[] response) {
        return Arrays.copyOf(response, response.length - 2);
    }

    static byte[] rsaDecrypt(KeyPair pair, byte[] packet) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // Byte 0 is the packet type and bytes 1-2 give the ciphertext length in big-endian order;
        // for a 2048-bit key this is 0x0100, or 256.
        assertEquals(packet.length - 3, ((packet[1] & 0xFF) << 8) | (packet[2] & 0xFF));
        return cipher.doFinal(packet, 3, packet.length - 3);
    }

    static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    @Test
    public void rsaKeyInOneApduThenRequestAuthGivesCardData() throws Exception {
        addCard(TestApp.cardJson("card-1", CARD, 0));
        KeyPair reader = rsa(1024);
        assertArrayEquals(OK, select());
        assertArrayEquals(OK, send(apdu(0x00, 0x84, 0x00, reader.getPublic().getEncoded())));
        // The key was sent whole, so one request returns the full packet with type 1.
        byte[] response = send(new byte[]{0x00, (byte) 0x82, 0x00, 0x00});
        assertArrayEquals(OK, sw(response));
        assertEquals(1, response[0]);
        assertEquals(CARD, ByteUtils.toHex(rsaDecrypt(reader, data(response))));
    }

    @Test
    public void rsaKeyInChunksThenCardDataInChunksAndOnSendData() throws Exception {
        addCard(TestApp.cardJson("card-1", CARD, 0));
        KeyPair reader = rsa(2048);
        byte[] key = reader.getPublic().getEncoded();
        assertArrayEquals(OK, select());
        assertArrayEquals(OK, send(apdu(0x13, 0xDA, 0x00, new byte[]{0x07})));
        // The serial and the "BS" bytes that follow are both accepted before the key arrives.
        assertArrayEquals(OK, serial(305419896));
        assertArrayEquals(OK, send(apdu(0x14, 0xDA, 0x01, "BS".getBytes(StandardCharsets.US_ASCII))));
        // The two bytes after the first chunk give the total key length, 0x0126 = 294, and the
        // service asks for more until 128 + 128 + 38 bytes are in.
        assertArrayEquals(MORE_KEY, send(ByteUtils.concat(apdu(0x11, 0xDA, 0x00, Arrays.copyOfRange(key, 0, 128)), new byte[]{0x01, 0x26})));
        assertArrayEquals(MORE_KEY, send(apdu(0x11, 0xDA, 0x00, Arrays.copyOfRange(key, 128, 256))));
        assertArrayEquals(OK, send(apdu(0x11, 0xDA, 0x00, Arrays.copyOfRange(key, 256, key.length))));

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        byte[] response = cardData();
        while (Arrays.equals(MORE_DATA, sw(response))) {
            // Each intermediate chunk is 128 data bytes plus the status word.
            assertEquals(130, response.length);
            packet.write(data(response));
            response = cardData();
        }
        assertArrayEquals(OK, sw(response));
        packet.write(data(response));
        // The joined packet is a 3-byte header (type 2) plus 256 bytes of RSA ciphertext, and
        // exactly one onSendData event with result 7 follows.
        assertEquals(3 + 256, packet.size());
        assertEquals(2, packet.toByteArray()[0]);
        assertEquals(CARD, ByteUtils.toHex(rsaDecrypt(reader, packet.toByteArray())));
        assertEquals(List.of("sent 7"), events);
    }

    @Test
    public void eccKeyThenCardDataDecryptsWithReaderKey() throws Exception {
        // Encoding type 1 makes the card answer an ECC key sent with P2 0x01.
        addCard(TestApp.cardJson("card-1", CARD, 1));
        HashMap<String, byte[]> reader = KeyCrypto.generateKeyPair();
        assertArrayEquals(OK, select());
        assertArrayEquals(OK, send(apdu(0x11, 0xDA, 0x01, reader.get("publicKey"))));
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        byte[] response;
        do {
            response = cardData();
            packet.write(data(response));
        } while (Arrays.equals(MORE_DATA, sw(response)));
        assertArrayEquals(OK, sw(response));

        byte[] bytes = packet.toByteArray();
        byte[] shared = KeyCrypto.deriveSharedSecret(Arrays.copyOf(bytes, 40), reader.get("privateKey"));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes of the shared secret are both the AES key and the IV.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(shared, 0, 16, "AES"), new IvParameterSpec(shared, 0, 16));
        byte[] header = aes.doFinal(bytes, 40, bytes.length - 40);
        assertArrayEquals(new byte[]{1, 1}, Arrays.copyOf(header, 2));
        assertTrue(new String(header, StandardCharsets.ISO_8859_1).contains(CARD + (TestApp.NOW - 3600)));
    }

    @Test
    public void refusesWhatTheGatesDoNotLetThrough() {
        // Missing card, empty APDU, NFC off, and a paused host with background mode off each give
        // ERROR.
        assertArrayEquals("no card", ERROR, select());
        addCard(TestApp.cardJson("card-1", CARD, 0));
        assertArrayEquals("empty apdu", ERROR, send(new byte[0]));
        SupremaAc.getInstance().setNFCFlag(false);
        assertArrayEquals("nfc off", ERROR, select());
        SupremaAc.getInstance().setNFCFlag(true);
        TestApp.call(p -> airfob.setBackgroundMode(false, p));
        app.pause();
        assertArrayEquals("background", ERROR, select());
        app.resume();
        assertArrayEquals(OK, select());
        // These refusals leave exactly three error -1 events, and the resumed host is served
        // again.
        assertEquals(List.of("error -1", "error -1", "error -1"), events);
    }

    @Test
    public void cardNotActivatedGetsOnlyOk() throws Exception {
        // The card's dates begin an hour ahead, so every step answers OK without data.
        addCard(TestApp.cardJson("card-1", CARD, 0, TestApp.NOW + 3600, TestApp.NOW + 7200));
        assertArrayEquals(OK, select());
        assertArrayEquals(OK, send(apdu(0x00, 0x84, 0x00, rsa(512).getPublic().getEncoded())));
        assertArrayEquals(OK, send(new byte[]{0x00, (byte) 0x82, 0x00, 0x00}));
    }

    @Test
    public void serialZeroIsRefusedAndGuardSilencesSelect() throws Exception {
        addCard(TestApp.cardJson("card-1", CARD, 0));
        byte[] key = rsa(1024).getPublic().getEncoded();
        assertArrayEquals(OK, select());
        // A serial of 0 is accepted at once but refused later, when card data is asked for, with
        // error 818.
        assertArrayEquals(OK, serial(0));
        // The two bytes after the payload give the total key length, so the next chunk completes
        // the key.
        send(ByteUtils.concat(apdu(0x11, 0xDA, 0x00, Arrays.copyOf(key, 128)), new byte[]{0x00, (byte) key.length}));
        assertArrayEquals(OK, send(apdu(0x11, 0xDA, 0x00, Arrays.copyOfRange(key, 128, key.length))));
        assertArrayEquals(ERROR, cardData());
        assertTrue(events.contains("error 818"));

        assertArrayEquals(OK, select());
        assertArrayEquals(OK, serial(1234));
        send(ByteUtils.concat(apdu(0x11, 0xDA, 0x00, Arrays.copyOf(key, 128)), new byte[]{0x00, (byte) key.length}));
        send(apdu(0x11, 0xDA, 0x00, Arrays.copyOfRange(key, 128, key.length)));
        // With a nonzero serial the card data starts, and a select in the middle of that transfer
        // is refused.
        assertArrayEquals(MORE_DATA, sw(cardData()));
        assertArrayEquals("guarded", ERROR, select());
    }

    @Test
    public void malformedKeysAndMissingSerialAreRefused() throws Exception {
        addCard(TestApp.cardJson("card-1", CARD, 0));
        byte[] key = rsa(1024).getPublic().getEncoded();
        assertArrayEquals(OK, select());
        // A key chunk without the trailing total length, and a serial of only two bytes, are both
        // refused at once.
        assertArrayEquals("no total length", ERROR, send(apdu(0x11, 0xDA, 0x00, Arrays.copyOf(key, 100))));
        assertArrayEquals("short serial", ERROR, send(apdu(0x14, 0xDA, 0x00, new byte[]{1, 2})));
        // Forty zero bytes as an ECC key are answered with OK, but afterwards card data returns
        // only OK, with no packet.
        assertArrayEquals("point off the curve", OK, send(apdu(0x11, 0xDA, 0x01, new byte[40])));
        assertArrayEquals("no key left", OK, cardData());

        send(ByteUtils.concat(apdu(0x11, 0xDA, 0x00, Arrays.copyOf(key, 128)), new byte[]{0x00, (byte) key.length}));
        send(apdu(0x11, 0xDA, 0x00, Arrays.copyOfRange(key, 128, key.length)));
        // A full RSA key with no serial sent in this session is refused when card data is asked
        // for, again with error 818.
        assertArrayEquals("mode 2 reader without serial", ERROR, cardData());
        assertTrue(events.contains("error 818"));
    }
}
