/*
 * A camera preview view for React Native. Each new MainView becomes the static instance, so
 * control goes to whichever view was created last. The Camera opened by startCamera stays open
 * across stopCamera, which only pauses the preview, until cleanupCamera releases it. capture saves
 * a JPEG to the cache folder and restarts the preview.
 */
package com.torlario.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera preview. The newest view made is the shared instance that RNTorlaRioModule controls.
 */
@SuppressWarnings("deprecation")
public class MainView extends FrameLayout {
    private static final String TAG = "MainView";
    /**
     * Null until the first view is created; replaced by each later one.
     */
    private static MainView instance;
    private final SurfaceView preview;
    private Camera camera;

    public MainView(Context context) {
        super(context);
        preview = new SurfaceView(context);
        addView(preview);
        instance = this;
    }

    public static MainView getInstance() {
        return instance;
    }

    /** Opens the camera, once, and starts its preview. */
    public void startCamera() {
        try {
            // A camera kept from an earlier start is reused, so startCamera can resume after
            // stopCamera without reopening it.
            if (camera == null) {
                camera = Camera.open();
            }
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "camera not started: " + e);
        }
    }

    /**
     * Keeps the camera open; cleanupCamera is the call that frees it.
     */
    public void stopCamera() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Stops the preview and releases the camera. */
    public void cleanupCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Takes a picture and saves the JPEG in the app's cache folder. */
    public void capture() {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, (data, taken) -> {
            // The millisecond timestamp in the name keeps separate pictures from overwriting one
            // another.
            File file = new File(getContext().getCacheDir(), "capture-" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                Log.e(TAG, "picture not saved: " + e);
            }
            // Taking a picture stops the preview, so it is restarted after each save, even when
            // the save failed.
            taken.startPreview();
        });
    }
}
