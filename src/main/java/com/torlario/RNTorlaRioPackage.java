/*
 * Registers with React Native one native module, built with the application context, and the
 * MainViewManager that supplies the camera view.
 */
package com.torlario;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.torlario.views.MainViewManager;

import java.util.Collections;
import java.util.List;

public class RNTorlaRioPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new RNTorlaRioModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.<ViewManager>singletonList(new MainViewManager());
  }
}
