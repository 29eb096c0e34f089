// Stand-in for Expo's splash screen: no splash is drawn, the root view shows at once.
package expo.modules.splashscreen.singletons;

import android.app.Activity;
import android.view.ViewGroup;

import expo.modules.splashscreen.SplashScreenImageResizeMode;

public class SplashScreen {
  /**
   * All four arguments are ignored.
   */
  public static void show(Activity activity, SplashScreenImageResizeMode resizeMode,
      Class<? extends ViewGroup> rootViewClass, boolean statusBarTranslucent) {
  }
}
