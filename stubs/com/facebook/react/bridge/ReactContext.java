// Stand-in for React Native's ReactContext: the current activity, the native modules by class, and the
// LifecycleEventListeners that hear the activity's resume, pause and destroy.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
  private final List<LifecycleEventListener> mListeners = new ArrayList<>();
  private final List<NativeModule> mModules = new ArrayList<>();
  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    // This only records the listener; React Native's context also calls onHostResume at once when
    // the host is already resumed.
    mListeners.add(listener);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void addNativeModule(NativeModule module) {
    mModules.add(module);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : mModules) {
      if (moduleClass.isInstance(module)) {
        return moduleClass.cast(module);
      }
    }
    return null;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
    for (LifecycleEventListener listener : new ArrayList<>(mListeners)) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : new ArrayList<>(mListeners)) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : new ArrayList<>(mListeners)) {
      listener.onHostDestroy();
    }
    mCurrentActivity = null;
  }
}
