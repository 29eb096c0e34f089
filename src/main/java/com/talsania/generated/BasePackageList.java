/*
 * Builds the list of module packages the app registers, one new instance of each of the thirteen
 * listed. Each call creates fresh objects, and the returned list is fixed-size, so adding or
 * removing entries throws UnsupportedOperationException.
 */
package com.talsania.generated;

import expo.modules.application.ApplicationPackage;
import expo.modules.clipboard.ClipboardPackage;
import expo.modules.constants.ConstantsPackage;
import expo.modules.crypto.CryptoPackage;
import expo.modules.errorrecovery.ErrorRecoveryPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.firebase.analytics.FirebaseAnalyticsPackage;
import expo.modules.firebase.core.FirebaseCorePackage;
import expo.modules.font.FontLoaderPackage;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.keepawake.KeepAwakePackage;
import expo.modules.splashscreen.SplashScreenPackage;
import expo.modules.updates.UpdatesPackage;

import org.unimodules.core.interfaces.Package;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
  public List<Package> getPackageList() {
    // The explicit type argument makes the list a List of Package instead of a list of the
    // narrowest common type of the entries.
    return Arrays.<Package>asList(
        new ApplicationPackage(),
        new ClipboardPackage(),
        new ConstantsPackage(),
        new CryptoPackage(),
        new ErrorRecoveryPackage(),
        new FileSystemPackage(),
        new FirebaseAnalyticsPackage(),
        new FirebaseCorePackage(),
        new FontLoaderPackage(),
        new ImageLoaderPackage(),
        new KeepAwakePackage(),
        new SplashScreenPackage(),
        new UpdatesPackage()
    );
  }
}
