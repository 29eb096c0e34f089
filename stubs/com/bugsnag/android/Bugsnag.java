// Stand-in for the Bugsnag crash reporter: nothing is reported from here.
package com.bugsnag.android;

import android.content.Context;

public class Bugsnag {
  /**
   * This does nothing, whereas Bugsnag's start reads its settings from the manifest and begins
   * catching crashes.
   */
  public static void start(Context context) {
  }
}
