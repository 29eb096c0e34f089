/*
 * React Native view manager that exposes TopModal under the name "TopModal".
 */
package im.shimo.topmodal;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;

public class TopModalManager extends ViewGroupManager<TopModal> {
  private static final String REACT_CLASS = "TopModal";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override public TopModal createViewInstance(ThemedReactContext reactContext) {
    return new TopModal(reactContext);
  }

  @Override public void onDropViewInstance(TopModal view) {
    super.onDropViewInstance(view);
    // Runs after the default drop handling, so the view can release its own resources once React
    // stops tracking it.
    view.onDropInstance();
  }
}
