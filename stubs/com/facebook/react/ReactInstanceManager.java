// Stand-in for React Native's ReactInstanceManager: makes the ReactApplicationContext, builds every package's
// native modules and view managers, and passes the activity's resume, pause and destroy on. No JavaScript runs.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final ReactApplicationContext mReactContext;
  private final List<ViewManager> mViewManagers = new ArrayList<>();

  ReactInstanceManager(Context context, List<ReactPackage> packages) {
    // Everything is built at construction here; React Native builds the context asynchronously,
    // and getCurrentReactContext returns null until then.
    mReactContext = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
        mReactContext.addNativeModule(module);
      }
      mViewManagers.addAll(reactPackage.createViewManagers(mReactContext));
    }
  }

  public ReactContext getCurrentReactContext() {
    return mReactContext;
  }

  public List<ViewManager> getViewManagers() {
    return mViewManagers;
  }

  public void onHostResume(Activity activity) {
    mReactContext.onHostResume(activity);
  }

  public void onHostPause() {
    mReactContext.onHostPause();
  }

  public void onHostDestroy() {
    mReactContext.onHostDestroy();
  }
}
