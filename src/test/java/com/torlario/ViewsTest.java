/*
 * Builds views straight from the managers the started host holds, each with a themed context over
 * the activity. One test has RNTorlaRioModule drive the camera of the MainView it made through
 * start, capture, stop, refresh and cleanup. The other puts a content view into a TopModal and
 * follows the dialog until the modal is dropped.
 */
package com.torlario;

import android.app.Dialog;
import android.hardware.Camera;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.talsania.MainActivity;
import com.talsania.TestApp;
import com.torlario.views.MainView;
import com.torlario.views.MainViewManager;

import im.shimo.topmodal.TopModal;
import im.shimo.topmodal.TopModalContentView;
import im.shimo.topmodal.TopModalContentViewManager;
import im.shimo.topmodal.TopModalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The views that the started app's host makes, as JavaScript would ask for them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends TestApp {
    @SuppressWarnings("unchecked")
    static <T extends ViewManager<?>> T manager(Class<T> type) {
        for (ViewManager<?> manager : TestApp.host().getViewManagers()) {
            if (type.isInstance(manager)) {
                return (T) manager;
            }
        }
        throw new AssertionError(type);
    }

    static ThemedReactContext viewContext(MainActivity activity) {
        // The cast holds because the host's context is made as a ReactApplicationContext.
        return new ThemedReactContext((ReactApplicationContext) TestApp.host().getCurrentReactContext(), activity);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void cameraModuleDrivesTheNewestMainView() throws Exception {
        MainActivity activity = TestApp.start().get();
        MainView view = manager(MainViewManager.class).createViewInstance(viewContext(activity));
        RNTorlaRioModule module = TestApp.host().getCurrentReactContext().getNativeModule(RNTorlaRioModule.class);
        // Making a view must register it as the instance that MainView.getInstance returns.
        assertSame(view, MainView.getInstance());

        module.start();
        // The private camera field is read after start(), and that one shadow serves every later
        // check, so those checks hold only while stop and refresh keep the same Camera object.
        Field opened = MainView.class.getDeclaredField("camera");
        opened.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) opened.get(view));
        assertTrue(camera.isPreviewing());
        module.capture();
        // Only .jpg files in the cache directory are counted, so one capture must leave exactly
        // one there.
        File[] pictures = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".jpg"));
        assertEquals(1, pictures.length);
        module.stop();
        assertFalse(camera.isPreviewing());
        module.refresh();
        assertTrue(camera.isPreviewing());
        module.cleanup();
        assertTrue(camera.isReleased());
    }

    @Test
    public void topModalShowsContentAboveActivityUntilDropped() {
        MainActivity activity = TestApp.start().get();
        TopModalManager modals = manager(TopModalManager.class);
        TopModal modal = modals.createViewInstance(viewContext(activity));
        TopModalContentView content = manager(TopModalContentViewManager.class).createViewInstance(viewContext(activity));
        modal.addView(content);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(modal.getChildAt(0), content);
        // A shared root with the dialog window's decor view shows the content was placed in the
        // dialog, not in the activity's layout.
        assertSame(dialog.getWindow().getDecorView(), content.getRootView());
        modal.removeViewAt(0);
        assertEquals(0, modal.getChildCount());
        assertNull(content.getParent());
        // Only dropping the modal instance is checked to dismiss the dialog; removing the child
        // leaves it showing.
        modals.onDropViewInstance(modal);
        assertFalse(dialog.isShowing());
    }
}
