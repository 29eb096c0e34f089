package app.nfc;

import android.os.Handler;
import android.os.Looper;

import app.card.packet.AppLog;
import lib.access.sdk.core.AcPreferences;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The guard time after a reader took the card: no new exchange starts until it ends. The
 * listeners hear its start and its release.
 */
public class GuardManager {
    public interface GuardListener {
        default void onStart() {
        }

        default void onRelease() {
        }
    }

    private static GuardManager instance;
    private static boolean guarded = false;
    private final List<GuardListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable release = this::stopGuard;

    public static GuardManager getInstance() {
        if (instance == null) {
            instance = new GuardManager();
        }
        return instance;
    }

    public static boolean isGuarded() {
        return guarded;
    }

    public void registerCallback(GuardListener listener) {
        listeners.add(listener);
    }

    /** Starts a guard of the configured time, which ends by itself, and returns that time in ms. */
    public long startGuard(String cardId, String deviceType, String serial) {
        long time = AcPreferences.getInstance().getGuardTime();
        AppLog.debug("GuardManager", "guard " + time + " ms for card " + cardId + " at " + deviceType + "/" + serial);
        guarded = true;
        handler.removeCallbacks(release);
        handler.postDelayed(release, time);
        for (GuardListener listener : listeners) {
            listener.onStart();
        }
        return time;
    }

    /** Ends the guard at once; the listeners hear it only when a guard was running. */
    public void stopGuard() {
        handler.removeCallbacks(release);
        if (!guarded) {
            return;
        }
        guarded = false;
        for (GuardListener listener : listeners) {
            listener.onRelease();
        }
    }
}
