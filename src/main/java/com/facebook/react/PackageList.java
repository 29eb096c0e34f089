/*
 * Lists the React Native packages the app loads: the Airfob, RNTorlaRio and top-modal packages.
 * The list is built anew on every call.
 */
package com.facebook.react;

import com.alberex.AirfobPackage;
import com.torlario.RNTorlaRioPackage;

import im.shimo.topmodal.TopModalPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The autolinked packages of this app. getPackages returns a new modifiable list, so the host can
 * add its own packages to it.
 */
public class PackageList {
  /**
   * The host argument is not used.
   */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
        new AirfobPackage(),
        new RNTorlaRioPackage(),
        new TopModalPackage()
    ));
  }
}
