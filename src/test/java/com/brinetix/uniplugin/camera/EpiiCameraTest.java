/*
 * Drives the camera component end to end through UniAppHost. Each test sends JS method calls with
 * JSON options, then checks the callback's answer and the state of the emulated camera and
 * recorder. The device has camera 0 facing back at 90 degrees and camera 1 facing front at 270.
 * Its pictures and frames are red in the top half and blue in the bottom, so pixel colours show
 * how an image was turned. Each host call runs the main looper and answers permission dialogs,
 * granting them unless denyNext is set, for at most five seconds.
 */
package com.brinetix.uniplugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import unihost.UniAppHost;

/** Each feature, through the component as the uni-app host loads and drives it. */
@RunWith(RobolectricTestRunner.class)
public class EpiiCameraTest {
    private UniAppHost host;
    private EpiiCamera epiiCamera;

    @Before
    public void setUp() throws Exception {
        host = UniAppHost.start();
        epiiCamera = (EpiiCamera) host.component;
    }

    /**
     * Options are single-quoted JSON, which fastjson accepts; the result is what the callback got,
     * or null if nothing came in time.
     */
    private JSONObject call(String method, String options) throws Exception {
        return host.call(method, JSON.parseObject(options));
    }

    /**
     * Reads epiiCamera.camera at each use, so after a switch it refers to the camera now open.
     */
    private ShadowCamera camera() {
        return shadowOf(epiiCamera.camera);
    }

    /** The device's pictures and frames are red above and blue below. */
    private static boolean red(Bitmap bitmap, int x, int y) {
        // The loose thresholds allow for JPEG loss and colour conversion: pure red passes and pure
        // blue fails.
        int color = bitmap.getPixel(x, y);
        return Color.red(color) > 150 && Color.blue(color) < 100;
    }

    private static Bitmap picture(JSONObject answer) throws Exception {
        byte[] jpeg = Files.readAllBytes(Paths.get(answer.getString("img")));
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void getCamerasListsIdFacingAndOrientation() throws Exception {
        assertEquals(JSON.parseArray("[{'id':0,'facing':'back','orientation':90},{'id':1,'facing':'front','orientation':270}]"),
                call("getCameras", "{}").getJSONArray("cameras"));
    }

    @Test
    public void openCameraPreviewsOnTheSurfaceWithTheOptions() throws Exception {
        // The back camera on an unrotated screen needs (90 - 0 + 360) % 360 = 90 as its display
        // orientation, and continuous-picture focus is expected without being asked for.
        assertTrue(call("openCamera", "{'cameraId':0,'previewWidth':640,'previewHeight':480,'pictureWidth':800,'pictureHeight':600}").getBooleanValue("success"));
        Camera.Parameters parameters = epiiCamera.camera.getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(600, parameters.getPictureSize().height);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertEquals(90, camera().getDisplayOrientation());
        assertTrue(camera().isPreviewing());
        assertSame(epiiCamera.surface.getHolder(), camera().getPreviewDisplay());
    }

    /** Asking for the sizes of camera 1 (behind its permission) opens it; then the open camera answers the same. */
    private void sizesOfACameraIdAndOfTheOpenCamera(String byCameraId, String ofOpenCamera, String expected) throws Exception {
        // Camera 1 must actually be opened by the query; the open camera must then give the same
        // answer.
        JSONObject sizes = call(byCameraId, "{'cameraId':1}");
        assertEquals(JSON.parseArray(expected), sizes.getJSONArray("sizes"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(sizes, call(ofOpenCamera, "{}"));
    }

    @Test
    public void previewSizes() throws Exception {
        sizesOfACameraIdAndOfTheOpenCamera("getSupportedPreviewSizesByCameraId", "getSupportedPreviewSizes",
                "[{'width':320,'height':240},{'width':640,'height':480}]");
    }

    @Test
    public void pictureSizes() throws Exception {
        sizesOfACameraIdAndOfTheOpenCamera("getSupportedPictureSizesByCameraId", "getSupportedPictureSizes",
                "[{'width':320,'height':240},{'width':640,'height':480},{'width':800,'height':600}]");
    }

    @Test
    public void takePictureSavesThePictureUpright() throws Exception {
        call("openCamera", "{'cameraId':0,'pictureWidth':640,'pictureHeight':480}");
        Bitmap back = picture(call("takePicture", "{}"));
        // Turned 90 degrees clockwise, the 640x480 picture becomes 480x640 and its red top half
        // lands on the right, so a pixel near the right edge is red.
        assertEquals(480, back.getWidth());
        assertEquals(640, back.getHeight());
        assertTrue(red(back, 470, 320));
        // Taking a picture stops the preview, so the component must start it again afterwards.
        assertTrue(camera().isPreviewing());
        // 前置摄像头：预览转 90 度，照片按镜像规则转 270 度
        call("switchCamera", "{'cameraId':1,'pictureWidth':640,'pictureHeight':480}");
        Bitmap front = picture(call("takePicture", "{}"));
        // Turned 270 degrees, the red half ends on the left instead.
        assertTrue(red(front, 10, 320));
        assertFalse(red(front, 470, 320));
    }

    @Test
    public void getCurrentImageAnswersTheFrameUprightInBase64() throws Exception {
        call("openCamera", "{'cameraId':0,'previewWidth':640,'previewHeight':480}");
        // The frame comes back in base64 rather than as a file; like the picture, it must be
        // upright at 480x640 with red on the right.
        byte[] jpeg = Base64.getDecoder().decode(call("getCurrentImage", "{'base64':true}").getString("img"));
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, frame.getWidth());
        assertEquals(640, frame.getHeight());
        assertTrue(red(frame, 470, 320));
        assertFalse(red(frame, 10, 320));
    }

    @Test
    public void recordingTakesTheOptionsAndStopAnswersThePath() throws Exception {
        call("openCamera", "{'cameraId':0}");
        assertTrue(call("startRecord", "{'path':'/data/v.mp4','videoWidth':640,'videoHeight':480}").getBooleanValue("success"));
        // The recorder is private, so it is read by reflection; 30 fps is expected even though the
        // options don't ask for it.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(epiiCamera, "mRecorder"));
        assertEquals(640, recorder.getVideoWidth());
        assertEquals(480, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals("/data/v.mp4", recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        call("takePicture", "{}"); // 录像时拍照不改动录像的路径
        // stopRecord must answer the path given to startRecord, even after a picture in between,
        // and must release the recorder.
        assertEquals("/data/v.mp4", call("stopRecord", "{}").getString("path"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void zoomReadsTheMaxAndSetsAnIndex() throws Exception {
        call("openCamera", "{'cameraId':0}");
        // The answer is the camera's max zoom index, and setZoomFactor sets that index directly:
        // 10 stays 10.
        assertEquals(30, call("getMaxZoomFactor", "{}").getIntValue("value"));
        call("setZoomFactor", "{'value':10}");
        assertEquals(10, epiiCamera.camera.getParameters().getZoom());
    }

    @Test
    public void torchTurnsOnAndOffOnTheBackCameraOnly() throws Exception {
        call("openCamera", "{'cameraId':0}");
        call("flashOpen", "{}");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, epiiCamera.camera.getParameters().getFlashMode());
        call("flashClose", "{}");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, epiiCamera.camera.getParameters().getFlashMode());
        call("switchCamera", "{'cameraId':1}");
        call("flashOpen", "{}");
        // The test only checks that the front camera does not end up in torch mode.
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, epiiCamera.camera.getParameters().getFlashMode());
    }

    @Test
    public void switchCameraReleasesTheOldAndOpensTheOther() throws Exception {
        call("openCamera", "{'cameraId':0}");
        Camera back = epiiCamera.camera;
        assertTrue(call("switchCamera", "{'cameraId':1}").getBooleanValue("success"));
        // The old camera must be released before camera 1 opens and previews.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void releaseFreesTheCameraAndMayBeRepeated() throws Exception {
        call("openCamera", "{'cameraId':0}");
        Camera open = epiiCamera.camera;
        call("release", "{}");
        // A second release with nothing open must not fail.
        call("release", "{}");
        assertNull(epiiCamera.camera);
        assertTrue(shadowOf(open).isReleased());
        assertFalse(shadowOf(open).isPreviewing());
    }

    @Test
    public void pauseReleasesAndResumeReopensWithTheLastOptions() throws Exception {
        // 只为查询尺寸打开过摄像头：回来时没有打开选项可用，不重开
        call("getSupportedPreviewSizesByCameraId", "{'cameraId':0}");
        host.pause();
        host.resume();
        assertNull(epiiCamera.camera);
        // Resume must reopen with the last openCamera options, seen here in the 640 preview width.
        call("openCamera", "{'cameraId':0,'previewWidth':640,'previewHeight':480}");
        Camera before = epiiCamera.camera;
        host.pause();
        assertNull(epiiCamera.camera);
        assertTrue(shadowOf(before).isReleased());
        host.resume();
        assertEquals(640, epiiCamera.camera.getParameters().getPreviewSize().width);
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void tapFocusesAroundThePointUnlessTurnedOff() throws Exception {
        call("openCamera", "{'cameraId':0}");
        // 预览转了 90 度：控件左上四分之一处是摄像头坐标 (-500, 500)
        host.tap(epiiCamera.surface.getWidth() / 4f, epiiCamera.surface.getHeight() / 4f);
        Camera.Parameters parameters = epiiCamera.camera.getParameters();
        // The area is the 200x200 square around (-500, 500).
        assertEquals(new Rect(-600, 400, -400, 600), parameters.getFocusAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
        assertTrue(camera().hasRequestedAutoFocus());

        // With onTouchEnable false, a tap must neither change the focus mode nor request
        // autofocus.
        call("openCamera", "{'cameraId':0,'onTouchEnable':false}");
        host.tap(10, 10);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, epiiCamera.camera.getParameters().getFocusMode());
        assertFalse(camera().hasRequestedAutoFocus());
    }

    @Test
    public void previewOpenedBeforeTheSurfaceShowsOnceItIsCreated() throws Exception {
        host.surface(false);
        // With no surface, opening sets no preview display; creating the surface runs CallBack,
        // which attaches the holder and starts the preview, and destroying it stops the preview.
        call("openCamera", "{'cameraId':0}");
        assertNull(camera().getPreviewDisplay());
        host.surface(true);
        assertSame(epiiCamera.surface.getHolder(), camera().getPreviewDisplay());
        assertTrue(camera().isPreviewing());
        host.surface(false);
        assertFalse(camera().isPreviewing());
    }

    @Test
    public void deniedPermissionsAnswerFailure() throws Exception {
        for (String method : new String[]{"openCamera", "getSupportedPreviewSizesByCameraId", "getSupportedPictureSizesByCameraId", "startRecord"}) {
            // The host clears denyNext when it answers a request, so it is set again before each
            // method.
            host.denyNext = true;
            assertFalse(method, call(method, "{'cameraId':0}").getBooleanValue("success"));
        }
        host.denyNext = true;
        epiiCamera.startRecord();
        // settle runs the looper so that the pending permission request is answered with the
        // denial.
        host.settle(null, Thread.activeCount());
        assertNull(epiiCamera.camera);
    }

    /** 另一个应用占着摄像头时：权限对话框之后、从后台回来和切换摄像头都报告失败，应用不崩溃。 */
    @Test
    public void aCameraHeldByAnotherAppAnswersFailure() throws Exception {
        Camera other = Camera.open(0);
        for (String method : new String[]{"openCamera", "getSupportedPreviewSizesByCameraId", "getSupportedPictureSizesByCameraId"}) {
            // Revoking the permission makes each call go through a dialog, which the host grants;
            // opening then fails because camera 0 is already held.
            shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
            assertFalse(method, call(method, "{'cameraId':0}").getBooleanValue("success"));
        }
        other.release();
        call("openCamera", "{'cameraId':0}");
        host.pause();
        other = Camera.open(0);
        // Camera 0 is taken while the app is paused, so resume must leave the field null without
        // crashing.
        host.resume();
        assertNull(epiiCamera.camera);
        call("openCamera", "{'cameraId':1}");
        assertFalse(call("switchCamera", "{'cameraId':0}").getBooleanValue("success"));
    }

    @Test
    public void repeatedOrEmptyRequestsAreRefused() throws Exception {
        call("openCamera", "{'cameraId':0}");
        Camera open = epiiCamera.camera;
        // Switching to the id already open is refused and keeps the same camera.
        assertFalse(call("switchCamera", "{'cameraId':0}").getBooleanValue("success"));
        assertSame(open, epiiCamera.camera);
        // stopRecord with nothing recording is refused, as is a second startRecord while one is
        // running.
        assertFalse(call("stopRecord", "{}").getBooleanValue("success"));
        assertTrue(call("startRecord", "{}").getBooleanValue("success"));
        assertFalse(call("startRecord", "{}").getBooleanValue("success"));
    }

    @Test
    public void pauseDuringAPermissionDialogKeepsTheCamera() throws Exception {
        call("openCamera", "{'cameraId':0}");
        epiiCamera.startRecord(new JSONObject(), null);
        // A pause that comes while a permission request is still unanswered must not release the
        // camera.
        epiiCamera.onActivityPause();
        assertNotNull(epiiCamera.camera);
        host.settle(null, Thread.activeCount());
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        epiiCamera.getSupportedPictureSizesByCameraId(new JSONObject(), data -> { });
        // The same holds for the dialog raised by a size query after the permission is revoked.
        epiiCamera.onActivityPause();
        assertNotNull(epiiCamera.camera);
    }
}
