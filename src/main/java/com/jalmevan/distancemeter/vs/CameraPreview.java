package com.jalmevan.distancemeter.vs;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview on its surface, hands each frame to previewCb and starts the
 * autofocus loop through autoFocusCb. With a null camera (not opened) it shows nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera mCamera;
    private final Camera.PreviewCallback previewCb;
    private final Camera.AutoFocusCallback autoFocusCb;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
                         Camera.AutoFocusCallback autoFocusCb) {
        super(context);
        mCamera = camera;
        this.previewCb = previewCb;
        this.autoFocusCb = autoFocusCb;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    /**
     * A new size or format restarts the preview on the same surface.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceDestroyed(holder);
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        } catch (Exception e) {
            // The activity may have released the camera already.
            e.printStackTrace();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCb);
            mCamera.startPreview();
            mCamera.autoFocus(autoFocusCb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
