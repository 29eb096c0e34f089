/*
 * Sets up the React Native host. It combines autolinked packages with the unimodules registry,
 * enables the Reanimated JSI module, and takes the JavaScript bundle from the expo-updates
 * controller instead of a fixed asset. onCreate starts crash reporting, orientation tracking,
 * native library loading and the updates controller, in that order, before the host builds its
 * instance manager.
 */
package com.talsania;

import android.app.Application;
import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.soloader.SoLoader;
import com.talsania.generated.BasePackageList;
import com.swmansion.reanimated.ReanimatedJSIModulePackage;

import expo.modules.updates.UpdatesController;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;
import org.wonday.orientation.OrientationActivityLifecycle;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Built from BasePackageList and handed to the ModuleRegistryAdapter that getPackages adds.
   */
  private final ReactModuleRegistryProvider mModuleRegistryProvider = new ReactModuleRegistryProvider(new BasePackageList().getPackageList());

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<ReactPackage> packages = new PackageList(this).getPackages();
      // Appends the adapter to the autolinked list so that unimodules are exposed to JavaScript
      // alongside the ordinary packages.
      packages.addAll(Arrays.<ReactPackage>asList(
          new ModuleRegistryAdapter(mModuleRegistryProvider)
      ));
      return packages;
    }

    @Override
    protected JSIModulePackage getJSIModulePackage() {
      return new ReanimatedJSIModulePackage();
    }

    @Override
    @Nullable
    protected String getJSBundleFile() {
      // Returns the launch file chosen by UpdatesController, so UpdatesController.initialize must
      // already have run in onCreate.
      return UpdatesController.getInstance().getLaunchAssetFile();
    }

    @Override
    @Nullable
    protected String getBundleAssetName() {
      return UpdatesController.getInstance().getBundleAssetName();
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support follows BuildConfig.DEBUG, which is false in this release configuration.
      return BuildConfig.DEBUG;
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Bugsnag is started first so that errors in the later setup steps get reported.
    Bugsnag.start(this);
    registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance());
    SoLoader.init(this, /* native exopackage */ false);
    // Must come before anything asks for the bundle, because getJSBundleFile and
    // getBundleAssetName read from this controller.
    UpdatesController.initialize(this);
    // initializeFlipper has an empty body, so the only effect here is that getReactInstanceManager
    // creates the instance manager.
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }

  // Flipper is not loaded in this build
  private static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
