/*
 * Reads and writes the SDK's settings and cards in the private "ac_preferences" SharedPreferences.
 * Every call fetches the preferences again through SupremaAc's context, so that context must be
 * set when a method runs, not when the singleton is created. Getters return fixed defaults for
 * unset keys. Setters use apply, so the new value is seen at once in memory and written to disk
 * later.
 */
package lib.access.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrevo.android.libsupremaac.SupremaAc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's settings and stored cards, in the SharedPreferences of the SDK's context. It is read
 * when used, since AcNFCService creates it before the SDK is initialised.
 */
public class AcPreferences {
    private static AcPreferences instance;

    public static AcPreferences getInstance() {
        if (instance == null) {
            instance = new AcPreferences();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return SupremaAc.getInstance().getCtx().getSharedPreferences("ac_preferences", Context.MODE_PRIVATE);
    }

    public boolean isNfcFlagOn() {
        // NFC and BLE default to on; the background variants below default to off.
        return prefs().getBoolean("nfc", true);
    }

    public void setNfcFlag(boolean on) {
        prefs().edit().putBoolean("nfc", on).apply();
    }

    public boolean isBleFlagOn() {
        return prefs().getBoolean("ble", true);
    }

    public void setBleFlag(boolean on) {
        prefs().edit().putBoolean("ble", on).apply();
    }

    public boolean isBackgroundBleAllowed() {
        return prefs().getBoolean("bleBackground", false);
    }

    public void setBackgroundBleAllowed(boolean allowed) {
        prefs().edit().putBoolean("bleBackground", allowed).apply();
    }

    public boolean isBackgroundNfcAllowed() {
        return prefs().getBoolean("nfcBackground", false);
    }

    public void setBackgroundNfcAllowed(boolean allowed) {
        prefs().edit().putBoolean("nfcBackground", allowed).apply();
    }

    /** Time in ms within which taps count as one. */
    public long getTapTimeout() {
        return prefs().getLong("tapTimeout", 3000);
    }

    public void setCertification(int vibrationMs, int guardMs) {
        // Both values go in one edit, so they are applied together.
        prefs().edit().putInt("vibration", vibrationMs).putInt("guardTime", guardMs).apply();
    }

    public int getVibrationTime() {
        return prefs().getInt("vibration", 100);
    }

    public int getGuardTime() {
        return prefs().getInt("guardTime", 3000);
    }

    public String getMode() {
        // Defaults to "2" when unset.
        return prefs().getString("mode", "2");
    }

    /** The stored cards: each card's JSON under its site code, in the order they were added. */
    public JSONObject getCards() {
        try {
            return new JSONObject(prefs().getString("cards", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setCards(JSONObject cards) {
        prefs().edit().putString("cards", cards.toString()).apply();
    }

    public String getUsingCard() {
        // Null when no card has been chosen.
        return prefs().getString("usingCard", null);
    }

    public void setUsingCard(String siteCode) {
        prefs().edit().putString("usingCard", siteCode).apply();
    }

    public boolean isCardActivated(String siteCode) {
        // Each site code gets its own key: site "1234" is stored under "activated_1234". Unknown
        // sites read as not activated.
        return prefs().getBoolean("activated_" + siteCode, false);
    }

    public void setCardActivated(String siteCode, boolean activated) {
        prefs().edit().putBoolean("activated_" + siteCode, activated).apply();
    }
}
