/*
 * Checks the size choice and the preview-rotation arithmetic in Tools under Robolectric, using
 * camera info that the test registers itself.
 */
package com.brinetix.uniplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void closelyPreSizeTakesTheViewLandscapeAndPrefersAnExactMatch() {
        // A camera is opened only because Camera.Size is an inner class and needs an enclosing
        // Camera.
        Camera camera = Camera.open(0);
        List<Camera.Size> sizes = Arrays.asList(camera.new Size(1920, 1080), camera.new Size(1280, 720), camera.new Size(320, 240));
        // The portrait 720x1280 view is compared as 1280x720 and matches exactly.
        assertEquals(sizes.get(1), Tools.getCloselyPreSize(720, 1280, sizes));
        // 800x600 has no exact match, and its ratio 1.333 equals that of 320x240.
        assertEquals(sizes.get(2), Tools.getCloselyPreSize(600, 800, sizes));
        // A 0x0 view gives NaN ratios, so the first size is kept.
        assertEquals(sizes.get(0), Tools.getCloselyPreSize(0, 0, sizes));
    }

    @Test
    public void displayOrientationFollowsTheRotationAndMirrorsFrontCameras() {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both cameras are mounted at 90. With no screen rotation, the back camera gives 90 and
        // the front gives (360 - 90) % 360 = 270; at screen rotation 90 they give 0 and (360 -
        // 180) % 360 = 180.
        assertEquals(90, Tools.getCameraDisplayOrientation(activity, 0));
        assertEquals(270, Tools.getCameraDisplayOrientation(activity, 1));
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(0, Tools.getCameraDisplayOrientation(activity, 0));
        assertEquals(180, Tools.getCameraDisplayOrientation(activity, 1));
    }

    /** Both mounted at 90 degrees, so only the front camera's mirror tells them apart. */
    private static Camera.CameraInfo info(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        return info;
    }
}
