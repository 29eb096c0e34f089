/*
 * Robolectric base for the app's tests. start drives MainActivity through its lifecycle; host and
 * airfob reach the React host that the application made. call, cardJson, notificationText and
 * await drive native methods and read their effects. Every subclass inherits the @After hook, so
 * each test resets GuardManager, the SDK, the NFC service, the database and NfcCardHandler's
 * static keys.
 */
package com.talsania;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import app.nfc.GuardManager;
import app.nfc.card.NfcCardHandler;

import com.alberex.AirfobModule;
import com.belrevo.android.libsupremaac.SupremaAc;
import com.belrevo.android.libsupremaac.db.room.IntelligentDatabase;
import com.belrevo.android.libsupremaac.nfc.AcNFCService;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: starts the app as Android does, and after each test clears the
 * singletons that would outlive it, since the next test's application is made before its body runs.
 */
public abstract class TestApp {
    /**
     * Seconds since the epoch, fixed once when the class loads, so every card built in a run
     * shares one clock. For example, the short cardJson sets its window to NOW - 3600 through NOW
     * + 86400.
     */
    public static final long NOW = System.currentTimeMillis() / 1000;

    @After
    public void clearSingletons() {
        try {
            // These are private static fields, so they are set by reflection with a null target; a
            // field name that no longer exists fails the test through the catch below.
            for (String name : new String[]{"instance", "guarded"}) {
                Field field = GuardManager.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("guarded") ? false : null);
            }
            Field sdk = SupremaAc.class.getDeclaredField("instance");
            sdk.setAccessible(true);
            sdk.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AcNFCService.instance = null;
        AcNFCService.cachedCard = null;
        IntelligentDatabase.instance = null;
        NfcCardHandler.rsaPublicKey = null;
        NfcCardHandler.eccPublicKey = null;
        NfcCardHandler.eccEncryptedData = null;
    }

    public static ActivityController<MainActivity> start() {
        // setup() runs create, start, postCreate, resume and visible, so ReactActivity's onResume
        // has already handed the activity to the host's context when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ReactInstanceManager host() {
        // The host makes its instance manager on the first call and keeps it, so every call within
        // one test sees the same modules and view managers.
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    public static AirfobModule airfob() {
        return host().getCurrentReactContext().getNativeModule(AirfobModule.class);
    }

    /** What a native method resolved its promise with. */
    public static Object call(Consumer<Promise> method) {
        AtomicReference<Object> result = new AtomicReference<>();
        // Promise here has only resolve, so the reference's set method serves as one. Only a value
        // resolved before the method returns is seen; a later or missing resolve gives null.
        method.accept(result::set);
        return result.get();
    }

    /** Card JSON as JavaScript passes it to addCard, valid from an hour ago for a day. */
    public static String cardJson(String cardId, String cardData, int encodingType, long start, long end) {
        // All values are quoted strings. CARD_DATA_BIT counts four bits per character, so a
        // 7-character cardData gives 28.
        return "{\"cardId\":\"" + cardId + "\",\"CARD_DATA\":\"" + cardData + "\",\"CARD_DATA_BIT\":\"" + cardData.length() * 4
                + "\",\"CARD_ENCODING_TYPE\":\"" + encodingType + "\",\"START_DATE_EPOCH\":\"" + start
                + "\",\"END_DATE_EPOCH\":\"" + end + "\",\"REFRESH\":\"0\",\"FORMAT_CODE\":\"26\"}";
    }

    public static String cardJson(String cardId, String cardData, int encodingType) {
        return cardJson(cardId, cardData, encodingType, NOW - 3600, NOW + 86400);
    }

    /** The text of the SDK's auth state notification. */
    public static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric keeps posted notifications by id; if the SDK posted none under
        // NOTIFICATION_ID, this is null and the next line throws NullPointerException.
        Notification notification = shadowOf(manager).getNotification(SupremaAc.NOTIFICATION_ID);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Waits for work on other threads, running the main looper meanwhile. */
    public static void await(BooleanSupplier done) {
        // Ten seconds in all; work still pending after that fails the test.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Runs tasks posted to the main thread, such as callbacks from background work, which
            // Robolectric does not run until the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
