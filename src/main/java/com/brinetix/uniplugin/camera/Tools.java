/*
 * Stateless helpers for the camera code. They look up static camera info, work out the angles
 * between sensor, screen and picture, build a timestamped output path and choose a preview size.
 * Every call reads the current camera info and display rotation, so nothing is cached between
 * calls.
 */
package com.brinetix.uniplugin.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Surface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * EpiiCamera 用到的工具方法：摄像头朝向、文件名、图片旋转、预览方向和预览尺寸。
 */
public class Tools {

    /** 是否为前置摄像头 */
    public static boolean isFront(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** 在应用自己的存储目录下，按时间生成一个带扩展名 ext 的新文件路径 */
    public static String getFileName(Context context, String ext) {
        // getExternalFilesDir gives null when external storage is not available; the internal
        // files directory is used then.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, name + "." + ext).getAbsolutePath();
    }

    /** 解码 jpeg 并顺时针旋转 degrees 度 */
    public static Bitmap rotateImage(byte[] jpeg, int degrees) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotation makes a new bitmap whose width and height swap for 90 or 270, so a 640x480
        // picture turned 90 comes back 480x640.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 预览需要旋转的角度（Camera.setDisplayOrientation 的参数）：由屏幕旋转和摄像头安装角度算出，
     * 前置摄像头要抵消镜像。
     */
    public static int getCameraDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so the sum is negated; the outer % 360 turns 360 into 0.
            // For example, orientation 270 at screen rotation 0 gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Adding 360 keeps the result non-negative: orientation 90 at screen rotation 270 gives
        // (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * 从支持的尺寸中选出最接近控件大小的一个。摄像头的尺寸是横向的，所以控件也按横向比较：
     * 先找完全相同的尺寸，没有就取宽高比最接近的。控件尚未布局（0x0）时返回第一个。
     */
    public static Camera.Size getCloselyPreSize(int surfaceWidth, int surfaceHeight, List<Camera.Size> preSizeList) {
        // A portrait 720x1280 view asks for 1280x720, since camera sizes have the longer side
        // first.
        int reqWidth = Math.max(surfaceWidth, surfaceHeight);
        int reqHeight = Math.min(surfaceWidth, surfaceHeight);
        for (Camera.Size size : preSizeList) {
            if (size.width == reqWidth && size.height == reqHeight) {
                return size;
            }
        }
        // A 0x0 view gives 0/0 = NaN; any diff with NaN is never below minDiff, so the first size
        // is kept. An empty list throws at get(0).
        float reqRatio = (float) reqWidth / reqHeight;
        Camera.Size retSize = preSizeList.get(0);
        float minDiff = Float.MAX_VALUE;
        for (Camera.Size size : preSizeList) {
            // Only a strictly smaller diff replaces the choice, so on a tie the earlier size wins.
            // For an 800x600 view (ratio 1.333), 320x240 wins over the 1.778 of 1920x1080 and
            // 1280x720.
            float diff = Math.abs((float) size.width / size.height - reqRatio);
            if (diff < minDiff) {
                minDiff = diff;
                retSize = size;
            }
        }
        return retSize;
    }
}
