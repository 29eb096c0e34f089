/*
 * Starts the app the way Android would, through TestApp.start, and checks what that start leaves
 * behind. It checks the application class, the SDK singleton holding the very activity, the SDK's
 * view model and both background flags, the two native modules in the host's context, and the
 * exact view managers in order. It then prints one summary line.
 */
package com.talsania;

import android.app.Application;

import com.alberex.AirfobModule;
import com.belrevo.android.libsupremaac.SupremaAc;
import com.facebook.react.uimanager.ViewManager;
import com.torlario.RNTorlaRioModule;
import com.torlario.views.MainViewManager;

import im.shimo.topmodal.TopModalContentViewManager;
import im.shimo.topmodal.TopModalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The app's start; the README's start command runs this test and prints what started. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestApp {
    @Test
    public void startsAppActivitySdkAndNativeModules() {
        MainActivity activity = TestApp.start().get();
        Application app = RuntimeEnvironment.getApplication();
        SupremaAc sdk = SupremaAc.getInstance();
        List<Class<?>> managers = new ArrayList<>();
        // Classes are collected so that List.equals can compare them, which checks order as well
        // as members; the host appends each package's managers in package order.
        for (ViewManager manager : TestApp.host().getViewManagers()) {
            managers.add(manager.getClass());
        }

        assertTrue(app instanceof MainApplication);
        // The SDK must hold this same activity object as its context, not just an equal one.
        assertSame(activity, sdk.getCtx());
        assertNotNull(sdk.getUserViewModel());
        assertTrue(sdk.getBleBackgroundFlag() && sdk.getNFCBackgroundFlag());
        assertNotNull(TestApp.airfob());
        assertNotNull(TestApp.host().getCurrentReactContext().getNativeModule(RNTorlaRioModule.class));
        assertEquals(List.of(MainViewManager.class, TopModalManager.class, TopModalContentViewManager.class), managers);

        System.out.println("started " + app.getClass().getName() + ", " + activity.getClass().getName()
                + ", SDK in background mode, modules " + AirfobModule.NAME + " and "
                + TestApp.host().getCurrentReactContext().getNativeModule(RNTorlaRioModule.class).getName()
                + ", view managers " + managers);
    }
}
