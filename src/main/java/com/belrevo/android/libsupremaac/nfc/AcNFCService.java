/*
 * Host card emulation service that answers NFC reader APDUs with data from a card held in memory.
 * processCommandApdu runs a chain of gates (SDK set up, background permission, live Activity or
 * keep-alive flag, non-empty APDU, preferences, NFC flag, cached card), and each failure returns
 * ERROR_SW. Once all gates pass, NfcCardHandler builds the response from the card and the command.
 * cachedCard and nfcEventListener are static, so other code can fill them through loadCachedCard
 * and setNfcEventListener before a tap arrives. onStartCommand sets the NFC auth state in
 * SupremaAc to 1 and onDestroy sets it back to 0.
 */
package com.belrevo.android.libsupremaac.nfc;

import lib.access.sdk.core.AcPreferences;
import app.nfc.credential.model.CardData;
import app.nfc.card.NfcCardHandler;
import app.card.packet.AppLog;
import app.card.packet.ByteUtils;
import app.card.packet.KeyCrypto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.SystemClock;

import com.belrevo.android.libsupremaac.SupremaAc;

import java.util.HashMap;

public class AcNFCService extends HostApduService {

    public String TAG = AcNFCService.class.getSimpleName();
    public Context appContext;

    public static AcNFCService instance = null;
    /**
     * Status word returned for every rejected or failed command.
     */
    public static final byte[] ERROR_SW = { 0x6F, 0x00 };
    public static SupremaAc.NfcEventListener nfcEventListener = null;
    /**
     * Null means there is no card to present; processCommandApdu then returns ERROR_SW.
     */
    public static CardData cachedCard = null;

    public long lastTapTime = 0;
    public final AcPreferences preferences = AcPreferences.getInstance();
    public NfcCardHandler apduProcessor = new NfcCardHandler(new TapTimeoutCallback() {
        @Override
        public void onTimeout() {
            // lastTapTime moves only when it is unset or the timeout has passed; with a timeout of
            // 3000 and a last tap at 10000, a call at 12000 leaves it unchanged and a call at
            // 14000 sets it to 14000.
            if (lastTapTime == 0 || (SystemClock.elapsedRealtime() - lastTapTime) > preferences.getTapTimeout()) {
                lastTapTime = SystemClock.elapsedRealtime();
            }
        }
    });

    public static void setNfcEventListener(SupremaAc.NfcEventListener listener) {
        nfcEventListener = listener;
    }

    public static AcNFCService getInstance() {
        if (instance == null) {
            instance = new AcNFCService();
        }
        return instance;
    }

    public void clearCachedCard() {
        AppLog.debug(TAG, "card Clear");
        cachedCard = null;
    }

    /**
     * Adds one key/value pair to the report that reportNfcTagging opened, under the same report
     * type and card.
     */
    public final void addBugReportEntry(String key, String value) {
        String usingCard = SupremaAc.getInstance().getUsingCard();

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(key, value);
        SupremaAc.getInstance().updateBugReport(4, usingCard, data);
    }

    public final void reportNfcTagging() {
        String usingCard = SupremaAc.getInstance().getUsingCard();

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("taggingType", "nfc");
        SupremaAc.getInstance().generateBugReport(4, usingCard, data);
    }

    /**
     * Always true in the foreground; in the background the preference decides.
     */
    public final boolean isNfcAllowed() {
        boolean enable = true;

        if(SupremaAc.getInstance().isInBackground()) {
            enable = AcPreferences.getInstance().isBackgroundNfcAllowed();
        }
        return enable;
    }

    /**
     * Only the first map of the returned array is used; a null handle or an exception from
     * CardData both leave cachedCard null.
     */
    public void loadCachedCard() {
        HashMap<String, Object>[] cardHandle = SupremaAc.getInstance().getAcCard();
        if (cardHandle == null) {
            AppLog.error(TAG, "card is null - skip");

            cachedCard = null;
            return;
        }

        try {
            cachedCard = new CardData(cardHandle[0]);
            AppLog.debug(TAG, "cached card");
        } catch (Exception e) {
            e.printStackTrace();
            cachedCard = null;
            AppLog.error(TAG, "card null : " + e.toString());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.debug(TAG, "NFCService onCreate()");

        appContext = getApplicationContext();

        // Keys are set up here and again on every onStartCommand.
        KeyCrypto.initKeys(this);
    }

    @Override
    public void onDeactivated(int reason) {
        AppLog.debug(TAG, "NFC called - onDeactivated : " + reason);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.error(TAG, "destroy");
        // Counterpart of setAuthState(AUTH_NFC, 1) in onStartCommand.
        SupremaAc.getInstance().setAuthState(SupremaAc.AUTH_NFC, 0);

        cachedCard = null;

        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String cmd = "unknown";
        if (intent != null) {
            // cmd is only logged, and getStringExtra may give null, which is logged as "null".
            cmd = intent.getStringExtra("CMD");
        }
        AppLog.debug(TAG, "onStartCommand()" + cmd);

        //nfc may not enable
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(appContext);
        // The auth state is raised only when the device has an adapter and NFC is switched on.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            SupremaAc.getInstance().setAuthState(SupremaAc.AUTH_NFC, 1);
        }

        KeyCrypto.initKeys(this);

        if (intent == null) {
            AppLog.debug(TAG, "onStartCommand intent is null");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        try {
            AppLog.debug(TAG, "NFC processCommandApdu.: " + ByteUtils.toHex(commandApdu));

            // The service may be started before the SDK was initialised
            if (SupremaAc.getInstance().getUserViewModel() == null) {
                // Uses this service as the context when nothing else has initialised the SDK.
                SupremaAc.getInstance().init(this, false);
            }

            if (!isNfcAllowed()) {
                if (nfcEventListener != null) {
                    nfcEventListener.onError(-1);
                }
                return ERROR_SW;
            }

            // The command goes on only if the SDK context is an Activity or the keep-alive flag is
            // set.
            if (SupremaAc.getInstance().getCtx() instanceof Activity) {
                AppLog.debug(TAG, "nfc & activity alive");
            } else if (SupremaAc.getInstance().getNFCKeepAlive()){
                AppLog.debug(TAG, "nfc keep alive");
            } else {
                AppLog.debug(TAG, "Skip nfc - nfc keep flag is off - " + SupremaAc.getInstance().getCtx());
                if (nfcEventListener != null) {
                    nfcEventListener.onError(-1);
                }
                return ERROR_SW;
            }

            if (commandApdu == null || commandApdu.length <= 0) {
                AppLog.debug(TAG, "apdu is null - skip");
                if (nfcEventListener != null) {
                    nfcEventListener.onError(-1);
                }
                return ERROR_SW;
            }

            if(preferences == null) {
                AppLog.debug(TAG, "pref is null - skip");
                if (nfcEventListener != null) {
                    nfcEventListener.onError(-1);
                }
                return ERROR_SW;
            }

            if(!preferences.isNfcFlagOn()) {
                AppLog.debug(TAG, "nfc flag is off - skip" + preferences.isNfcFlagOn());
                if (nfcEventListener != null) {
                    nfcEventListener.onError(-1);
                }
                return ERROR_SW;
            }


            // The report is started before the card check so the error entries below are added to
            // it.
            reportNfcTagging();

            // Reading the static field once into a local keeps a concurrent clearCachedCard from
            // nulling the card between the check and its use.
            CardData card = cachedCard;
            if (card == null) {
                // Unlike the earlier gates, this path returns ERROR_SW without calling the
                // listener.
                addBugReportEntry("nfcCardError", "cached card is null");

                AppLog.debug(TAG, "Not cached card");

                return ERROR_SW;
            }

            byte[] result = apduProcessor.processApdu(card, commandApdu, this, nfcEventListener);

            if (result == null) {
                addBugReportEntry("nfcDataError", "data is null");

                if (nfcEventListener != null) {
                    nfcEventListener.onError(-1);
                }
                return ERROR_SW;
            }

            // The response length is recorded before the response goes back to the reader.
            addBugReportEntry("sendDataLength", ""+result.length);
            AppLog.debug(TAG, "nfc return : " + ByteUtils.toHexString(result));

            return result;
        } catch (Exception e) {
            AppLog.error(TAG, "processCommandApdu : " + e);
        }
        return ERROR_SW;
    }

    /**
     * Given to NfcCardHandler at construction; its onTimeout moves lastTapTime.
     */
    public interface TapTimeoutCallback {
        void onTimeout();
    }

}
