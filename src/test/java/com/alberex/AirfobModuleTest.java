/*
 * Robolectric tests of AirfobModule, the bridge module over the SupremaAc SDK. Each test starts
 * MainActivity through TestApp and calls module methods with a promise, through TestApp.call. It
 * then checks SDK state, or the foreground notification text that the SDK keeps in line with
 * cards, NFC/BLE auth state and background mode. The activity controller also drives host pause,
 * resume and destroy so the SDK's reactions to them can be checked.
 */
package com.alberex;

import android.app.NotificationManager;
import android.content.Context;

import com.belrevo.android.libsupremaac.SupremaAc;
import com.facebook.react.bridge.WritableArray;
import com.talsania.MainActivity;
import com.talsania.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AirfobModuleTest extends TestApp {
    /**
     * Kept so tests can move the host activity through its lifecycle.
     */
    private ActivityController<MainActivity> app;
    private AirfobModule airfob;
    private SupremaAc sdk;

    @Before
    public void startApp() {
        app = TestApp.start();
        airfob = TestApp.airfob();
        sdk = SupremaAc.getInstance();
    }

    private void addCard(String siteCode, String json) {
        // Each card must resolve its promise with true before the test goes on.
        assertEquals(true, TestApp.call(p -> airfob.addCard(json, siteCode, p)));
    }

    @Test
    public void initializeTurnsNfcAndBleOn() {
        // Both flags are cleared first, so only initialize can have set them.
        sdk.setNFCFlag(false);
        sdk.setBleFlag(false);
        assertEquals(true, TestApp.call(p -> airfob.initialize(false, p)));
        assertTrue(sdk.getNFCFlag() && sdk.getBleFlag());
        // With no card stored, the notification asks for a mobile card.
        assertEquals("Please download mobile card", TestApp.notificationText());
    }

    @Test
    public void addCardStoresActivatedUsingCard() {
        addCard("site-1", TestApp.cardJson("card-1", "0A0B0C0D", 0));
        // Adding a card makes its site code the card in use; with the default dates from cardJson
        // it counts as activated.
        assertEquals("site-1", sdk.getUsingCard());
        assertTrue(sdk.checkActivated());
        assertEquals("card-1", sdk.getAcCard()[0].get("cardId"));
    }

    @Test
    public void getAllCardsListsSiteCodes() {
        addCard("site-1", TestApp.cardJson("card-1", "0A0B0C0D", 0));
        addCard("site-2", TestApp.cardJson("card-2", "01020304", 0));
        // Site codes come back in the order the cards were added.
        WritableArray cards = (WritableArray) TestApp.call(airfob::getAllCards);
        assertEquals(2, cards.size());
        assertEquals("site-1", cards.getString(0));
        assertEquals("site-2", cards.getString(1));
    }

    @Test
    public void removeCardTakesOneAway() {
        addCard("site-1", TestApp.cardJson("card-1", "0A0B0C0D", 0));
        addCard("site-2", TestApp.cardJson("card-2", "01020304", 0));
        // Removing a card that is not in use leaves the remaining card in use.
        assertEquals(true, TestApp.call(p -> airfob.removeCard("site-2", p)));
        assertArrayEquals(new String[]{"site-1"}, sdk.getCardIdList());
        assertEquals("site-1", sdk.getUsingCard());
    }

    @Test
    public void removeAllCardsLeavesNoneAndStateMinusOne() {
        assertEquals(true, TestApp.call(p -> airfob.initialize(false, p)));
        addCard("site-1", TestApp.cardJson("card-1", "0A0B0C0D", 0));
        addCard("site-2", TestApp.cardJson("card-2", "01020304", 0));
        assertEquals(true, TestApp.call(airfob::removeAllCards));
        assertEquals(0, sdk.getCardIdList().length);
        // After all cards are removed, getAcCard gives null and the notification goes back to the
        // no-card text.
        assertEquals(null, sdk.getAcCard());
        assertEquals("Please download mobile card", TestApp.notificationText());
    }

    @Test
    public void backgroundModeIsSetAndRead() {
        TestApp.call(p -> airfob.initialize(false, p));
        // Background mode is true after initialize; setBackgroundMode resolves with the new value
        // and the SDK's NFC background flag follows it.
        assertEquals(true, TestApp.call(airfob::getBackgroundMode));
        assertEquals(false, TestApp.call(p -> airfob.setBackgroundMode(false, p)));
        assertEquals(false, TestApp.call(airfob::getBackgroundMode));
        assertFalse(sdk.getNFCBackgroundFlag());
    }

    @Test
    public void hostPauseAndResumeReachTheSdk() {
        app.pause();
        assertTrue(sdk.isInBackground());
        app.resume();
        assertFalse(sdk.isInBackground());
    }

    @Test
    public void authStateChangesNotificationText() {
        TestApp.call(p -> airfob.initialize(false, p));
        addCard("site-1", TestApp.cardJson("card-1", "0A0B0C0D", 0));
        // BLE is set to 0 first so only NFC counts: NFC alone gives "Available NFC", both give
        // "Available NFC/BLE", and neither asks to check status.
        sdk.setAuthState(SupremaAc.AUTH_BLE, 0);
        sdk.setAuthState(SupremaAc.AUTH_NFC, 1);
        assertEquals("Available NFC", TestApp.notificationText());
        sdk.setAuthState(SupremaAc.AUTH_BLE, 1);
        assertEquals("Available NFC/BLE", TestApp.notificationText());
        sdk.setAuthState(SupremaAc.AUTH_NFC, 0);
        sdk.setAuthState(SupremaAc.AUTH_BLE, 0);
        assertEquals("Please check NFC/BLE status", TestApp.notificationText());
    }

    @Test
    public void cardOutsideItsDatesIsNotActivated() {
        // Dates two hours and one hour ago put the window in the past; dates one and two hours
        // ahead put it in the future; neither card is activated.
        addCard("expired", TestApp.cardJson("card-1", "0A0B0C0D", 0, TestApp.NOW - 7200, TestApp.NOW - 3600));
        assertFalse(sdk.checkActivated());
        addCard("future", TestApp.cardJson("card-2", "0A0B0C0D", 0, TestApp.NOW + 3600, TestApp.NOW + 7200));
        assertFalse(sdk.checkActivated());
        // The window here covers NOW, but a key starting with REFRESH is renamed and the end date
        // becomes the text "soon", and that alone leaves the card not activated.
        addCard("bad-date", TestApp.cardJson("card-3", "0A0B0C0D", 0, TestApp.NOW - 3600, TestApp.NOW + 3600).replace("\"REFRESH", "\"X").replace(String.valueOf(TestApp.NOW + 3600), "soon"));
        assertFalse(sdk.checkActivated());
    }

    @Test
    public void hostDestroyStopsTheSdk() {
        TestApp.call(p -> airfob.initialize(false, p));
        app.pause().stop().destroy();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Destroying the host removes the SDK's notification.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
