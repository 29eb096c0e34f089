/*
 * Exposes MainView to JavaScript under the name RNTorlaRioView; each element rendered creates a
 * MainView, which becomes the shared instance.
 */
package com.torlario.views;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class MainViewManager extends ViewGroupManager<MainView> {
  /**
   * The component name that JavaScript code uses.
   */
  private static final String REACT_CLASS = "RNTorlaRioView";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public MainView createViewInstance(ThemedReactContext reactContext) {
    return new MainView(reactContext);
  }
}
