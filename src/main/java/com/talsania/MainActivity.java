/*
 * Hosts the React Native component named main. On creation it shows the native splash screen and
 * starts the SupremaAc SDK, setting its BLE and NFC background flags once the SDK's init callback
 * fires. Configuration changes are re-sent as a broadcast so receivers elsewhere in the app can
 * react to them.
 */
package com.talsania;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.belrevo.android.libsupremaac.AcInitListener;
import com.belrevo.android.libsupremaac.SupremaAc;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import expo.modules.splashscreen.SplashScreenImageResizeMode;
import expo.modules.splashscreen.singletons.SplashScreen;

public class MainActivity extends ReactActivity {

    public static final String NAME = "Example-Access";
    private Context mContext;
    private SupremaAc Sdk =null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Passing null instead of savedInstanceState means no saved state is restored when the
        // activity is recreated.
        super.onCreate(null);

        mContext = this;
        SplashScreen.show(this, SplashScreenImageResizeMode.NATIVE, ReactRootView.class, false);

        // Initialize the SDK with background mode
        boolean isBackgroundMode = true; // Background mode: true / Foreground mode: false
        initializeSupremaSdk(isBackgroundMode);
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {

        // Wraps the root in RNGestureHandlerEnabledRootView so that gesture-handler touches reach
        // the React tree.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A receiver registered for the action onConfigurationChanged gets the new Configuration
        // under the extra newConfig.
        Intent intent = new Intent("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    /**
     * The background flags are set only inside the init callback, so they are applied after the
     * SDK reports back, and they are applied whether or not isSuccess is true.
     */
    public void initializeSupremaSdk(boolean isBackgroundMode) {
        Sdk = SupremaAc.getInstance();
        Sdk.init(mContext, new AcInitListener() {
            @Override
            public void initCallback(boolean isSuccess) {
                Log.d(NAME, "init finished with background mode: " + isBackgroundMode);
                Sdk.setBleBackgroundFlag(isBackgroundMode);
                Sdk.setNFCBackgroundFlag(isBackgroundMode);
            }
          });
          Log.d(NAME, "initializeSupremaSdk finished");
        }

    @Override
    protected String getMainComponentName() {
        // Must match the component name that the JavaScript bundle registers.
        return "main";
    }
}
