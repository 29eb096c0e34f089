package com.belrevo.android.libsupremaac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.InitConfig;
import app.SessionStore;
import app.card.packet.AppLog;
import app.card.packet.KeyCrypto;
import app.data.LocalDatabase;
import app.model.user.UserViewModel;
import app.network.api.CardHolderService;
import lib.access.sdk.core.AcPreferences;

import com.belrevo.android.libsupremaac.ble.BleCardReader;
import com.belrevo.android.libsupremaac.nfc.AcNFCService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The access SDK: settings, stored cards, the auth state and its notification, and the NFC and BLE
 * services that present the using card to readers.
 */
public class SupremaAc {
    public static final int AC_USER = 0;
    /** Bits of the auth state; -1 is the state with no card. */
    public static final int AUTH_BLE = 1;
    public static final int AUTH_NFC = 2;
    public static final int AUTH_BLE_WAIT = 4;
    public static final int NOTIFICATION_ID = 1001;
    private static final String TAG = "SupremaAc";
    private static final String CHANNEL_ID = "ac_auth_state";
    private static SupremaAc instance;

    private Context ctx;
    private UserViewModel userViewModel;
    private AuthStateEventListener authStateEventListener;
    private BleEventListener bleEventListener;
    private final BleCardReader bleCardReader = new BleCardReader(this);
    private int authBits = 0;
    private Integer authState = null;
    private boolean inBackground = false;
    private HashMap<String, Object> bugReport;

    public interface AuthStateEventListener {
        void onReceived(int authState);
    }

    public abstract static class BleEventListener {
        public abstract void onGuardTimeStarted(int totalScanTime);

        public abstract void onGuardTimeFinished();

        public abstract void onError(int errorCode);
    }

    public abstract static class NfcEventListener {
        public abstract void onSendData(int result, int cmd);

        public abstract void onError(int errorCode);
    }

    public static SupremaAc getInstance() {
        if (instance == null) {
            instance = new SupremaAc();
        }
        return instance;
    }

    public void init(Context context, AcInitListener listener) {
        init(context, true);
        if (listener != null) {
            listener.initCallback(true);
        }
    }

    /** startNfcService is false when AcNFCService itself initialises the SDK. */
    public void init(Context context, boolean startNfcService) {
        ctx = context;
        userViewModel = new UserViewModel(context);
        KeyCrypto.initKeys(context);
        CardHolderService.getInstance().init(new InitConfig());
        loadCard();
        if (startNfcService && getNFCFlag()) {
            context.startService(new Intent(context, AcNFCService.class));
        }
    }

    public Context getCtx() {
        return ctx;
    }

    public UserViewModel getUserViewModel() {
        return userViewModel;
    }

    private AcPreferences prefs() {
        return AcPreferences.getInstance();
    }

    public void setNFCFlag(boolean on) {
        prefs().setNfcFlag(on);
    }

    public boolean getNFCFlag() {
        return prefs().isNfcFlagOn();
    }

    public void setBleFlag(boolean on) {
        prefs().setBleFlag(on);
    }

    public boolean getBleFlag() {
        return prefs().isBleFlagOn();
    }

    public void setBleBackgroundFlag(boolean allowed) {
        prefs().setBackgroundBleAllowed(allowed);
    }

    public boolean getBleBackgroundFlag() {
        return prefs().isBackgroundBleAllowed();
    }

    public void setNFCBackgroundFlag(boolean allowed) {
        prefs().setBackgroundNfcAllowed(allowed);
    }

    public boolean getNFCBackgroundFlag() {
        return prefs().isBackgroundNfcAllowed();
    }

    /** NFC answers without an activity only when NFC may run in the background. */
    public boolean getNFCKeepAlive() {
        return prefs().isBackgroundNfcAllowed();
    }

    /** vibrationMs: the vibration when a reader takes the card; guardMs: the guard time after it. */
    public void setVibrationAtCertification(int vibrationMs, int guardMs) {
        prefs().setCertification(vibrationMs, guardMs);
    }

    // ---- cards

    /** Stores the card JSON under siteCode and makes it the using card. */
    public void setCardDataCustom(String cardJson, String siteCode) {
        try {
            JSONObject cards = prefs().getCards();
            cards.put(siteCode, new JSONObject(cardJson));
            prefs().setCards(cards);
            prefs().setUsingCard(siteCode);
        } catch (JSONException e) {
            AppLog.error(TAG, "card not stored: " + e.getMessage());
        }
        loadCard();
    }

    /** Makes a stored card the using card when none is, and refreshes the card that NFC answers with. */
    public void loadCard() {
        String[] ids = getCardIdList();
        if (getUsingCard() == null && ids.length > 0) {
            prefs().setUsingCard(ids[0]);
        }
        AcNFCService.getInstance().loadCachedCard();
        publishAuthState();
    }

    public String[] getCardIdList() {
        List<String> ids = new ArrayList<>();
        for (Iterator<String> keys = prefs().getCards().keys(); keys.hasNext(); ) {
            ids.add(keys.next());
        }
        return ids.toArray(new String[0]);
    }

    public void removeAcCard(String siteCode) {
        JSONObject cards = prefs().getCards();
        cards.remove(siteCode);
        prefs().setCards(cards);
        prefs().setCardActivated(siteCode, false);
        if (siteCode.equals(prefs().getUsingCard())) {
            prefs().setUsingCard(null);
        }
        loadCard();
        if (getUsingCard() == null) {
            stopBleScan();
        }
    }

    /** The site code of the using card; null when no card is stored. */
    public String getUsingCard() {
        String using = prefs().getUsingCard();
        return using != null && prefs().getCards().has(using) ? using : null;
    }

    public boolean checkCard() {
        return getUsingCard() != null;
    }

    public void setCardActivated(boolean activated) {
        String using = getUsingCard();
        if (using != null) {
            prefs().setCardActivated(using, activated);
        }
    }

    /** The using card is activated and now lies between its START_DATE_EPOCH and END_DATE_EPOCH. */
    public boolean checkActivated() {
        String using = getUsingCard();
        if (using == null || !prefs().isCardActivated(using)) {
            return false;
        }
        HashMap<String, String> card = SessionStore.getInstance().getCardInfo(using);
        try {
            long now = System.currentTimeMillis() / 1000;
            return Long.parseLong(card.get("START_DATE_EPOCH")) <= now && now <= Long.parseLong(card.get("END_DATE_EPOCH"));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The using card's fields as a one-element array; null when there is none. */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object>[] getAcCard() {
        String using = getUsingCard();
        if (using == null) {
            return null;
        }
        return new HashMap[]{new HashMap<String, Object>(SessionStore.getInstance().getCardInfo(using))};
    }

    /** One byte per floor that the stored card's levels open on the reader with that serial. */
    public byte[] getAccessFloors(String serial, String cardId) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Room refuses the main thread, where NFC commands arrive.
            List<String> rows = executor.submit(() -> LocalDatabase.getInstance().getFloors(serial, cardId)).get();
            Set<Integer> floors = new LinkedHashSet<>();
            for (String row : rows) {
                for (String floor : row == null ? new String[0] : row.split(",")) {
                    if (!floor.trim().isEmpty()) {
                        floors.add(Integer.parseInt(floor.trim()));
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            floors.forEach(out::write);
            return out.toByteArray();
        } catch (Exception e) {
            AppLog.error(TAG, "floors not read: " + e);
            return new byte[0];
        } finally {
            executor.shutdown();
        }
    }

    // ---- auth state

    /** The listener hears the current state at once, then each change. */
    public void setAuthStateEventListener(AuthStateEventListener listener) {
        authStateEventListener = listener;
        if (listener != null && authState != null) {
            listener.onReceived(authState);
        }
    }

    /** Turns one bit of the auth state on (1) or off (0). */
    public void setAuthState(int type, int on) {
        authBits = on == 1 ? authBits | type : authBits & ~type;
        publishAuthState();
    }

    /** While the BLE guard runs, the BLE bit is off; it shows again after the guard if the scan still runs. */
    private void publishAuthState() {
        int bits = (authBits & AUTH_BLE_WAIT) != 0 ? authBits & ~AUTH_BLE : authBits;
        int state = getUsingCard() == null ? -1 : bits;
        if (authState == null || authState != state) {
            authState = state;
            if (authStateEventListener != null) {
                authStateEventListener.onReceived(state);
            }
        }
    }

    /** Posts the auth state notification, or changes its text. */
    public void updateAuthStateNoti(String text) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Access card", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()))
                .setContentText(text)
                .setOngoing(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    // ---- host events

    public void setEventListener(BleEventListener bleListener, NfcEventListener nfcListener) {
        bleEventListener = bleListener;
        AcNFCService.setNfcEventListener(nfcListener);
    }

    public BleEventListener getBleEventListener() {
        return bleEventListener;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void onPauseEvent() {
        inBackground = true;
        if (!getBleBackgroundFlag()) {
            bleCardReader.stopScan();
        }
    }

    public void onResumeEvent() {
        inBackground = false;
        startBleScan();
    }

    /** Drops the listeners that the host set. */
    public void clear() {
        authStateEventListener = null;
        bleEventListener = null;
        AcNFCService.setNfcEventListener(null);
    }

    public void stopService() {
        if (ctx != null) {
            ctx.stopService(new Intent(ctx, AcNFCService.class));
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }

    // ---- BLE

    /** AC_USER, the one mode: the card of the user goes to the reader. */
    public void setBleMode(int mode) {
        AppLog.debug(TAG, "ble mode " + mode);
    }

    /** Scans for BLE readers while the BLE flag is on and an activated card is stored. */
    public void startBleScan() {
        if (getBleFlag() && checkActivated()) {
            bleCardReader.startScan(ctx);
        }
    }

    public void stopBleScan() {
        bleCardReader.stopScan();
    }

    // ---- bug report

    /** Starts a new report of the given type for the card, with its first entries. */
    public void generateBugReport(int type, String card, HashMap<String, Object> entries) {
        bugReport = new HashMap<>();
        bugReport.put("type", type);
        bugReport.put("card", card);
        bugReport.putAll(entries);
        AppLog.info(TAG, "bug report: " + bugReport);
    }

    /** Adds entries to the current report; starts one when there is none of that type. */
    public void updateBugReport(int type, String card, HashMap<String, Object> entries) {
        if (bugReport == null || !Integer.valueOf(type).equals(bugReport.get("type"))) {
            generateBugReport(type, card, entries);
            return;
        }
        bugReport.putAll(entries);
        AppLog.info(TAG, "bug report: " + bugReport);
    }
}
