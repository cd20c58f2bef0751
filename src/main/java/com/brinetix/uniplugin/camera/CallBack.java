/*
 * Ties the preview to the surface's life, reading epiiCamera.camera afresh on each callback rather
 * than keeping it, so a camera opened or switched after this object was made is still picked up.
 */
package com.brinetix.uniplugin.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 预览 SurfaceView 的回调：surface 建好后，已打开的摄像头在新 surface 上预览；surface 销毁时停止预览。
 */
public class CallBack implements SurfaceHolder.Callback {
    private final EpiiCamera epiiCamera;

    public CallBack(EpiiCamera epiiCamera) {
        this.epiiCamera = epiiCamera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera camera = epiiCamera.camera;
        if (camera == null) {
            return;
        }
        try {
            // The holder must be set before startPreview so frames go to this surface; if it
            // throws, the error is only logged and this call starts no preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("rlr", "surfaceCreated: ", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (epiiCamera.camera != null) {
            epiiCamera.camera.stopPreview();
        }
    }
}
