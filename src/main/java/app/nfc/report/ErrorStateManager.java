package app.nfc.report;

import com.belrevo.android.libsupremaac.SupremaAc;

import java.util.HashMap;

/**
 * Adds the state of an NFC exchange (80 when the card went out, an error code otherwise) to the
 * current bug report.
 */
public class ErrorStateManager {
    private static ErrorStateManager instance;

    public static ErrorStateManager getInstance() {
        if (instance == null) {
            instance = new ErrorStateManager();
        }
        return instance;
    }

    public void reportState(int state) {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("nfcState", state);
        SupremaAc.getInstance().updateBugReport(4, SupremaAc.getInstance().getUsingCard(), entry);
    }
}
