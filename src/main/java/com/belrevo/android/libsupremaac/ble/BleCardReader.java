/*
 * Presents the using card to a BLE reader through one pass: startScan finds a device advertising
 * SERVICE_UUID, the scan callback opens a GATT connection, service discovery leads to reading
 * READER_UUID, onReaderData builds the card packet from that data and writes it to CARD_UUID, and
 * a successful write calls accepted. The scanner, the single gatt connection and guardStarted are
 * shared by these callbacks. Every failure goes through fail, and every end goes through
 * disconnect, which closes the connection. startScan must run first because it stores the context
 * that connecting and vibrating use. The guard it starts is ended by GuardManager through
 * onRelease.
 */
package com.belrevo.android.libsupremaac.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.os.Vibrator;

import app.card.packet.AppLog;
import app.card.packet.ByteUtils;
import app.card.packet.CardPacketBuilder;
import app.nfc.GuardManager;
import app.nfc.credential.model.CardData;
import lib.access.sdk.core.AcPreferences;

import com.belrevo.android.libsupremaac.SupremaAc;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

/**
 * Presents the using card to BLE readers: scans for the reader service, reads the reader's serial
 * and ECC public key, writes the card packet, and starts the guard time when the reader accepts it.
 */
@SuppressLint("MissingPermission")
public class BleCardReader implements GuardManager.GuardListener {
    /**
     * Only devices advertising this service are reported by the scan filter built in startScan.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("5a1e0001-7c3d-4e2b-9f10-6b1d0e0c0a01");
    /** Read: the reader's serial (4 bytes, big-endian) followed by its ECC public key (40 bytes). */
    public static final UUID READER_UUID = UUID.fromString("5a1e0002-7c3d-4e2b-9f10-6b1d0e0c0a01");
    /** Write: the card packet; a successful write is the reader's acceptance. */
    public static final UUID CARD_UUID = UUID.fromString("5a1e0003-7c3d-4e2b-9f10-6b1d0e0c0a01");
    /**
     * Codes passed to onError by fail; fail also passes platform scan and GATT status codes
     * unchanged.
     */
    public static final int ERROR_NO_SCANNER = 1;
    public static final int ERROR_READER = 2;
    public static final int ERROR_PACKET = 3;
    public static final int ERROR_REFUSED = 4;
    private static final String TAG = "BleCardReader";
    /**
     * 4 serial bytes plus 40 key bytes; any other length is rejected in onReaderData.
     */
    private static final int READER_DATA_SIZE = 44;

    private final SupremaAc sdk;
    private Context context;
    private BluetoothLeScanner scanner;
    /**
     * The one open reader connection, or null; a non-null value blocks new connections from scan
     * results.
     */
    private BluetoothGatt gatt;
    /**
     * Set only when this reader started the guard, so onRelease leaves AUTH_BLE_WAIT alone for
     * guards started elsewhere.
     */
    private boolean guardStarted = false;
    /**
     * Kept from the last packet built so accepted can hand it to startGuard.
     */
    private String readerSerial = "";

    public BleCardReader(SupremaAc sdk) {
        this.sdk = sdk;
        // Registers this reader so that GuardManager calls onRelease when a guard ends.
        GuardManager.getInstance().registerCallback(this);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // One reader at a time: results are ignored while a connection is open or while a
            // guard is running, so a card cannot be presented twice during the guard time.
            if (gatt == null && !GuardManager.isGuarded()) {
                gatt = result.getDevice().connectGatt(context, false, gattCallback);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            fail(errorCode);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Within these callbacks, gatt is the callback parameter, not the field. A non-success
            // status fails whatever newState reports.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The field is cleared here too, so the next scan result can connect again.
                disconnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic reader = service == null ? null : service.getCharacteristic(READER_UUID);
            // A missing service or characteristic gets the same ERROR_READER as a failed
            // discovery.
            if (status != BluetoothGatt.GATT_SUCCESS || reader == null) {
                fail(ERROR_READER);
                return;
            }
            gatt.readCharacteristic(reader);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onReaderData(gatt, value, status);
        }

        // Both read callbacks forward to onReaderData: the value-bearing form above is the newer
        // platform callback, and this one reads the characteristic's stored value.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onReaderData(gatt, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The write status is the only acceptance signal; any non-success status is reported
            // as ERROR_REFUSED.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                accepted();
            } else {
                fail(ERROR_REFUSED);
            }
        }
    };

    /** Starts scanning for readers, once; the BLE bit of the auth state follows the scan. */
    public void startScan(Context context) {
        // A running scan makes this a no-op. After a failed start, scanner is null again, so a
        // later call retries.
        if (scanner != null) {
            return;
        }
        this.context = context;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            fail(ERROR_NO_SCANNER);
            return;
        }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
        // The BLE auth bit is set only once the scan has really started.
        sdk.setAuthState(SupremaAc.AUTH_BLE, 1);
    }

    /** Stops the scan and any reader connection. */
    public void stopScan() {
        // Passing the same callback object that started the scan is what stops it.
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        disconnect();
        // Cleared even when no scan was running.
        sdk.setAuthState(SupremaAc.AUTH_BLE, 0);
    }

    private void onReaderData(BluetoothGatt gatt, byte[] value, int status) {
        // Without an activated card, card stays null and the packet step below fails with
        // ERROR_PACKET, but only after the reader data has been checked.
        HashMap<String, Object>[] card = sdk.checkActivated() ? sdk.getAcCard() : null;
        if (status != BluetoothGatt.GATT_SUCCESS || value == null || value.length != READER_DATA_SIZE) {
            fail(ERROR_READER);
            return;
        }
        // With a 44-byte value, serial is bytes 0 to 3 and key is bytes 4 to 43 (40 bytes).
        byte[] serial = Arrays.copyOfRange(value, 0, 4);
        byte[] key = Arrays.copyOfRange(value, 4, READER_DATA_SIZE);
        // The time argument is in whole seconds; 12,345 ms since the epoch becomes 12.
        byte[] packet = card == null ? null : CardPacketBuilder.getInstance()
                .buildCardPacket(new CardData(card[0]), System.currentTimeMillis() / 1000, key, serial);
        if (packet == null) {
            fail(ERROR_PACKET);
            return;
        }
        readerSerial = Integer.toString(ByteUtils.toInt(serial));
        // The service was found during discovery on this same connection, so it is looked up again
        // without a null check.
        BluetoothGattCharacteristic target = gatt.getService(SERVICE_UUID).getCharacteristic(CARD_UUID);
        target.setValue(packet);
        target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        gatt.writeCharacteristic(target);
    }

    private void accepted() {
        // Closes the connection before the guard starts. With gatt null and isGuarded true, the
        // next scan result still does not connect.
        disconnect();
        guardStarted = true;
        // The returned guard time is cast to int for the listener.
        long time = GuardManager.getInstance().startGuard(sdk.getUsingCard(), "BLE", readerSerial);
        sdk.setAuthState(SupremaAc.AUTH_BLE_WAIT, 1);
        if (sdk.getBleEventListener() != null) {
            sdk.getBleEventListener().onGuardTimeStarted((int) time);
        }
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(AcPreferences.getInstance().getVibrationTime());
    }

    /**
     * Every error path disconnects first, so the next scan result can try a new connection.
     */
    private void fail(int errorCode) {
        AppLog.error(TAG, "ble error " + errorCode);
        disconnect();
        if (sdk.getBleEventListener() != null) {
            sdk.getBleEventListener().onError(errorCode);
        }
    }

    private void disconnect() {
        // The null check makes repeated calls harmless, since fail, accepted, stopScan and the
        // disconnect callback may all reach it.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public void onRelease() {
        if (guardStarted) {
            guardStarted = false;
            sdk.setAuthState(SupremaAc.AUTH_BLE_WAIT, 0);
            if (sdk.getBleEventListener() != null) {
                sdk.getBleEventListener().onGuardTimeFinished();
            }
        }
    }
}
