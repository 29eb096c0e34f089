// Stand-in for Expo's updates controller: there is no downloaded JavaScript bundle, so both names are null.
package expo.modules.updates;

import android.content.Context;

public class UpdatesController {
  private static UpdatesController sInstance;

  public static void initialize(Context context) {
    sInstance = new UpdatesController();
  }

  /**
   * Gives null before initialize, where Expo throws IllegalStateException.
   */
  public static UpdatesController getInstance() {
    return sInstance;
  }

  public String getLaunchAssetFile() {
    return null;
  }

  public String getBundleAssetName() {
    return null;
  }
}
