/*
 * A plain FrameLayout that holds a modal's laid-out content.
 */
package im.shimo.topmodal;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container that the modal's content is laid out in.
 */
public class TopModalContentView extends FrameLayout {
  public TopModalContentView(Context context) {
    super(context);
  }
}
