/*
 * Lets JavaScript start, stop, restart, clean up and trigger capture on the app's camera view.
 * Each call is fire-and-forget with no promise or callback.
 */
package com.torlario;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.torlario.views.MainView;

/**
 * Bridge module named "RNTorlaRioManager". Every method acts on the shared MainView
 * instance returned by getInstance.
 */
public class RNTorlaRioModule extends ReactContextBaseJavaModule {
    public RNTorlaRioModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void start() {
        MainView mainView = MainView.getInstance();
        mainView.startCamera();
    }

    @ReactMethod
    public void stop() {
        MainView mainView = MainView.getInstance();
        mainView.stopCamera();
    }

    @ReactMethod
    public void cleanup() {
        MainView mainView = MainView.getInstance();
        mainView.cleanupCamera();
    }

    @ReactMethod
    public void refresh() {
        // Stopping before starting restarts the camera on the same view instance.
        MainView mainView = MainView.getInstance();
        mainView.stopCamera();
        mainView.startCamera();
    }

    @ReactMethod
    public void capture() {
        MainView mainView = MainView.getInstance();
        mainView.capture();
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks up the module by this name, which differs from the class name.
        return "RNTorlaRioManager";
    }
}
