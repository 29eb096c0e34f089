/*
 * Robolectric plays a BLE reader for the SDK's BleCardReader. With Bluetooth on and a card added,
 * the test hands a scan result to the SDK's scan callback. It then offers a GATT service whose
 * reader characteristic holds SERIAL and a reader public key, and sets whether writes succeed.
 * After connection it inspects the bytes the SDK wrote: a time stream and the card XORed with it
 * for plain cards, or an ECDH and AES-CBC packet for encrypted ones. The listener's event list and
 * the notification text show the guard time, and a refused write or an out-of-date card shows up
 * as an error.
 */
package com.belrevo.android.libsupremaac.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Vibrator;

import app.card.packet.ByteUtils;
import app.card.packet.CardCipher;
import app.card.packet.KeyCrypto;

import com.belrevo.android.libsupremaac.SupremaAc;
import com.talsania.MainActivity;
import com.talsania.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test plays a BLE reader: a scan result, then the GATT answers the SDK waits for. */
@RunWith(RobolectricTestRunner.class)
public class BleCardReaderTest extends TestApp {
    /**
     * Sent ahead of the reader key in the reader characteristic; zero-padded to 16 bytes, it is
     * also the key of a plain card's time stream.
     */
    static final byte[] SERIAL = {0x12, 0x34, 0x56, 0x78};
    /**
     * Filled in call order by the BleEventListener, so tests compare the whole sequence.
     */
    final List<String> events = new ArrayList<>();
    ActivityController<MainActivity> app;
    ShadowBluetoothLeScanner scanner;

    void startWithCard(int encodingType) {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter must be on before start, or the SDK registers no scan callback.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        app = TestApp.start();
        TestApp.call(p -> TestApp.airfob().initialize(false, p));
        SupremaAc.getInstance().setEventListener(new SupremaAc.BleEventListener() {
            @Override
            public void onGuardTimeStarted(int totalScanTime) {
                events.add("guard " + totalScanTime);
            }

            @Override
            public void onGuardTimeFinished() {
                events.add("guard finished");
            }

            @Override
            public void onError(int errorCode) {
                events.add("error " + errorCode);
            }
        }, null);
        // The card is added after the listener is set, so no event is missed; encodingType 0 gives
        // the plain packet and 1 the encrypted one.
        TestApp.call(p -> TestApp.airfob().addCard(TestApp.cardJson("card-1", "0A1B2C3D", encodingType), "site-1", p));
        scanner = shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Plays a reader with that public key that accepts or refuses what it is written. */
    BluetoothGatt presentTo(byte[] readerKey, boolean accepts) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The scan result goes to the single callback the SDK registered; connecting to the device
        // creates the GATT taken at index 0.
        scanner.getScanCallbacks().iterator().next().onScanResult(1, new ScanResult(device, null, -40, 0));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(BleCardReader.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic reader = new BluetoothGattCharacteristic(BleCardReader.READER_UUID, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        reader.setValue(ByteUtils.concat(SERIAL, readerKey));
        service.addCharacteristic(reader);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleCardReader.CARD_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        // A write result of 0 accepts the card packet, and any other value refuses it.
        shadowOf(gatt).setWriteCharacteristicResult(accepts ? 0 : 1);
        // Reporting the connection starts the SDK's service discovery, its read of the reader
        // characteristic and its write of the card packet.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    void assertStreamIsTime(byte[] key, byte[] stream) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        boolean found = false;
        // The packet was made shortly before, so every second from now-5 to now (six values) is
        // tried against the low 32 bits of the derived stream.
        for (long time = now - 5; time <= now; time++) {
            found |= ByteUtils.toInt(stream) == (int) CardCipher.getInstance().deriveStream(key, time);
        }
        assertTrue(found);
    }

    @Test
    public void plainCardGoesToReaderThenGuardAndVibration() throws Exception {
        startWithCard(0);
        assertEquals(1, scanner.getScanCallbacks().size());
        byte[] packet = shadowOf(presentTo(KeyCrypto.generateKeyPair().get("publicKey"), true)).getLatestWrittenBytes();

        // A plain packet is byte 0 for encoding type 0, four stream bytes, then the four card
        // bytes XORed with the stream; for example, stream byte 0x5A turns card byte 0x0A into
        // 0x50.
        assertEquals(0, packet[0]);
        byte[] stream = Arrays.copyOfRange(packet, 1, 5);
        byte[] card = new byte[4];
        for (int i = 0; i < 4; i++) {
            card[i] = (byte) (packet[5 + i] ^ stream[i]);
        }
        assertEquals("0A1B2C3D", ByteUtils.toHex(card));
        assertStreamIsTime(Arrays.copyOf(SERIAL, 16), stream);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // No log at warning level or above may carry the card's hex.
            assertFalse("card data in a warning", item.type >= android.util.Log.WARN && item.msg.contains("0A1B2C3D"));
        }
        // A successful write starts a 3000 ms guard, sets the preparing text and vibrates for 100
        // ms.
        assertEquals(List.of("guard 3000"), events);
        assertEquals("Preparing BLE. wait a few seconds", TestApp.notificationText());
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        // Advancing the main looper by the guard length fires its end, and the notification goes
        // back to BLE available.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(List.of("guard 3000", "guard finished"), events);
        assertEquals("Available BLE", TestApp.notificationText());
    }

    @Test
    public void encryptedCardDecodesWithReaderKey() throws Exception {
        startWithCard(1);
        HashMap<String, byte[]> reader = KeyCrypto.generateKeyPair();
        byte[] packet = shadowOf(presentTo(reader.get("publicKey"), true)).getLatestWrittenBytes();

        // The first 40 bytes are the phone's public key, and the first 16 bytes of the shared
        // secret are both AES key and IV for the rest.
        byte[] key = Arrays.copyOf(KeyCrypto.deriveSharedSecret(Arrays.copyOf(packet, 40), reader.get("privateKey")), 16);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] header = aes.doFinal(packet, 40, packet.length - 40);
        assertArrayEquals(new byte[]{1, 1}, Arrays.copyOf(header, 2));
        // The header starts 1,1 and holds the card hex followed by the start date as decimal text;
        // the fifth byte from the end is 4, and the last four bytes are the time stream under the
        // AES key.
        assertTrue(new String(header, StandardCharsets.ISO_8859_1).contains("0A1B2C3D" + (TestApp.NOW - 3600)));
        assertEquals(4, header[header.length - 5]);
        assertStreamIsTime(key, Arrays.copyOfRange(header, header.length - 4, header.length));
    }

    @Test
    public void outOfDateUsingCardDoesNotGoOut() {
        startWithCard(0);
        // The newly added card becomes the card in use, and its dates lie an hour or more in the
        // past, so nothing is written and ERROR_PACKET is reported.
        TestApp.call(p -> TestApp.airfob().addCard(TestApp.cardJson("card-2", "01020304", 0, TestApp.NOW - 7200, TestApp.NOW - 3600), "site-2", p));
        BluetoothGatt gatt = presentTo(KeyCrypto.generateKeyPair().get("publicKey"), true);
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(List.of("error " + BleCardReader.ERROR_PACKET), events);
    }

    @Test
    public void refusingReaderGivesErrorAndDestroyStopsScan() {
        startWithCard(0);
        BluetoothGatt gatt = presentTo(KeyCrypto.generateKeyPair().get("publicKey"), false);
        // The shadow does not call back for a refused write, so the failure callback is fired by
        // hand.
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, null, BluetoothGatt.GATT_FAILURE);
        assertEquals(List.of("error " + BleCardReader.ERROR_REFUSED), events);

        app.pause().stop().destroy();
        // Destroying the host unregisters the SDK's scan callback.
        assertEquals(0, scanner.getScanCallbacks().size());
    }
}
