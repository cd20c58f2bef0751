/*
 * Turns a finished tap on the preview into one focus pass. The tap is mapped from view pixels back
 * into the camera's fixed -1000..1000 space, a 200x200 area is set around it, and a single
 * autofocus runs. It reads the camera, its id and its orientation from epiiCamera, which must be
 * set before any touch arrives.
 */
package com.brinetix.uniplugin.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import java.util.Collections;

/**
 * 摄像头预览控件，同时是点击对焦的监听器：点一下，就在点击处周围设对焦区域并自动对焦。
 * EpiiCamera 每次打开摄像头时挂上监听，release() 时摘下。
 */
public class CameraPreview extends SurfaceView implements View.OnTouchListener {
    public EpiiCamera epiiCamera;

    public CameraPreview(Context context) {
        super(context);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Camera camera = epiiCamera.camera;
        // Returning true for every event, DOWN included, keeps the gesture coming here so that the
        // UP can be acted on.
        if (camera == null || event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // 对焦区域用摄像头自己的坐标（-1000..1000，不受 setDisplayOrientation 的旋转和镜像影响），
        // 所以把点击位置按预览的变换反算回去
        Matrix matrix = new Matrix();
        matrix.setScale(Tools.isFront(epiiCamera.cameraId) ? -1 : 1, 1);
        matrix.postRotate(epiiCamera.orientation);
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        // Inverting the camera-to-view matrix gives view-to-camera: with the back camera at 90
        // degrees, a tap at a quarter of the width and height maps to (-500, 500).
        matrix.invert(matrix);
        float[] point = {event.getX(), event.getY()};
        matrix.mapPoints(point);
        // Limiting left and top to -1000..800 keeps the whole 200-wide square inside -1000..1000,
        // so a tap at the far edge still gives left 800.
        int left = Math.max(-1000, Math.min(800, (int) point[0] - 100));
        int top = Math.max(-1000, Math.min(800, (int) point[1] - 100));

        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(new Rect(left, top, left + 200, top + 200), 1000)));
        }
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.cancelAutoFocus();
        camera.setParameters(parameters);
        camera.autoFocus(null);
        return true;
    }
}
