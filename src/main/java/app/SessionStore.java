package app;

import android.content.Context;
import android.content.SharedPreferences;

import app.card.packet.CryptoUtils;
import lib.access.sdk.core.AcPreferences;

import com.belrevo.android.libsupremaac.SupremaAc;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The signed-in card holder (id and password kept encrypted) and the stored cards' fields.
 */
public class SessionStore {
    private static SessionStore instance;

    public static SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return SupremaAc.getInstance().getCtx().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** holderId and holderPw, both encrypted; null when no holder is stored. */
    public HashMap<String, Object> getCardHolder() {
        String id = prefs().getString("holderId", null);
        if (id == null) {
            return null;
        }
        HashMap<String, Object> holder = new HashMap<>();
        holder.put("holderId", id);
        holder.put("holderPw", prefs().getString("holderPw", null));
        return holder;
    }

    public void setCardHolder(String holderId, String holderPw) {
        prefs().edit().putString("holderId", CryptoUtils.encrypt(holderId))
                .putString("holderPw", CryptoUtils.encrypt(holderPw)).apply();
    }

    /** The using card's cardId; null when there is none. */
    public String getSessionKey() {
        String siteCode = AcPreferences.getInstance().getUsingCard();
        return siteCode == null ? null : getCardInfo(siteCode).get("cardId");
    }

    /** The fields of the card stored under siteCode; empty when there is none. */
    public HashMap<String, String> getCardInfo(String siteCode) {
        HashMap<String, String> info = new HashMap<>();
        JSONObject card = AcPreferences.getInstance().getCards().optJSONObject(siteCode);
        if (card != null) {
            for (Iterator<String> keys = card.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.put(key, card.optString(key));
            }
        }
        return info;
    }
}
