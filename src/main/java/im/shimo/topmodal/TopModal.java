/*
 * Shows React children in a Dialog window, not in this view. addView, getChildCount, getChildAt
 * and removeViewAt all go to an inner FrameLayout, so React's child handling sees that layout's
 * children. The first child added creates and shows the dialog, and onDropInstance dismisses it.
 */
package im.shimo.topmodal;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows its children in a window above the activity's content (a Dialog) while it lives.
 */
public class TopModal extends ViewGroup {
  /**
   * The dialog's content; it holds every child React adds.
   */
  private final FrameLayout content;
  private Dialog dialog;

  public TopModal(Context context) {
    super(context);
    content = new FrameLayout(context);
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    content.addView(child, index, params);
    // Only the first addView opens the window; later children join the same one.
    if (dialog == null) {
      dialog = new Dialog(getContext());
      dialog.setContentView(content);
      dialog.show();
    }
  }

  @Override
  public int getChildCount() {
    return content.getChildCount();
  }

  @Override
  public View getChildAt(int index) {
    return content.getChildAt(index);
  }

  @Override
  public void removeViewAt(int index) {
    content.removeViewAt(index);
  }

  /**
   * Left empty because the children are laid out inside the dialog window, not within this view's
   * bounds.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
  }

  /** Closes the window when the modal is dropped. */
  public void onDropInstance() {
    if (dialog != null) {
      dialog.dismiss();
      // Clearing the field means a later addView would open a new dialog.
      dialog = null;
    }
  }
}
