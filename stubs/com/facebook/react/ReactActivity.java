// Stand-in for React Native's ReactActivity: shows its delegate's root view and passes resume, pause and destroy to the host.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * This extends plain Activity; React Native's extends AppCompatActivity and also handles back
 * presses and permission results.
 */
public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  protected String getMainComponentName() {
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.getReactInstanceManager().onHostResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDelegate.getReactInstanceManager().onHostPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDelegate.getReactInstanceManager().onHostDestroy();
  }
}
