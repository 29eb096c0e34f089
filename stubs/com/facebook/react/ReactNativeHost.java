// Stand-in for React Native's ReactNativeHost: holds the application's one ReactInstanceManager, made from getPackages().
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSIModulePackage;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      // The bundle, JSI and developer-support settings are ignored, whereas React Native's host
      // passes them to its instance manager builder.
      mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages());
    }
    return mReactInstanceManager;
  }

  protected abstract List<ReactPackage> getPackages();

  protected JSIModulePackage getJSIModulePackage() {
    return null;
  }

  protected String getJSBundleFile() {
    return null;
  }

  protected String getBundleAssetName() {
    return null;
  }

  protected String getJSMainModuleName() {
    return null;
  }

  public abstract boolean getUseDeveloperSupport();
}
