// Stand-in for Expo's splash screen resize modes.
package expo.modules.splashscreen;

public enum SplashScreenImageResizeMode {
  /**
   * Only NATIVE exists here; Expo also has CONTAIN and COVER.
   */
  NATIVE
}
