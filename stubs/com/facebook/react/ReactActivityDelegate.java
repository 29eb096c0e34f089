// Stand-in for React Native's ReactActivityDelegate: makes the root view and finds the application's host.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity mActivity;

  /**
   * The component name is ignored; React Native's delegate starts that component in the root view.
   */
  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  void onCreate() {
    mActivity.setContentView(createRootView());
  }

  ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }
}
