/*
 * Registers TopModalContentView with React Native under the name "TopModalContentView", creating
 * one view from the themed context for each element JavaScript mounts.
 */
package im.shimo.topmodal;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class TopModalContentViewManager extends ViewGroupManager<TopModalContentView> {
  private static final String REACT_CLASS = "TopModalContentView";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public TopModalContentView createViewInstance(ThemedReactContext reactContext) {
    return new TopModalContentView(reactContext);
  }
}
