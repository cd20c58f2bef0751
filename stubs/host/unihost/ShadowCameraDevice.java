// Stand-in for the phone's camera (a device, not rebuilt): a Robolectric shadow of
// android.hardware.Camera on top of Robolectric's own, registered in robolectric.properties.
package unihost;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two cameras (id 0 back, mounted at 90; id 1 front, at 270) with flash, continuous focus, zoom
 * and one focus area. Like a real device it answers on the main looper: a picture is a JPEG of the
 * picture size, red above and blue below; autofocus succeeds; while previewing, a preview
 * callback gets an NV21 frame of the preview size coloured the same way. A preview shows only on a
 * surface the display has created (see {@link #surfaces}). A camera that is open can't be opened
 * again until it is released.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    /** The surfaces that exist now; the host adds and removes them as it creates and destroys them. */
    public static final Set<SurfaceHolder> surfaces = new HashSet<>();

    /**
     * The cameras open now, by id: as on a device, an open camera can't be opened again until
     * released. Each test's application starts with none open.
     */
    private static final Map<Integer, Camera> held = new ConcurrentHashMap<>();
    private static Application heldBy;

    @RealObject
    private Camera realCamera;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Plugs the two cameras in, with a 720P camcorder profile for the back one. */
    public static void install() {
        addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                5000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Resetter
    public static void reset() {
        clearCameraInfo();
        surfaces.clear();
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (heldBy != RuntimeEnvironment.getApplication()) {
            heldBy = RuntimeEnvironment.getApplication();
            held.clear();
        }
        if (held.containsKey(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        held.put(cameraId, camera);
        return camera;
    }

    @Implementation
    protected void release() {
        super.release();
        held.values().remove(realCamera);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("max-zoom") == null) {
            parameters.set("flash-mode-values", "off,auto,on,torch");
            parameters.set("focus-mode-values", "auto,continuous-picture");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    @Implementation
    protected void setPreviewDisplay(SurfaceHolder holder) {
        super.setPreviewDisplay(surfaces.contains(holder) ? holder : null);
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        postFrame();
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        postFrame();
    }

    private void postFrame() {
        handler.post(() -> {
            if (isPreviewing()) {
                invokePreviewCallback(frame());
            }
        });
    }

    /** NV21: a luma byte a pixel, then V and U bytes for each 2x2 block. */
    private byte[] frame() {
        Camera.Size size = getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            boolean top = y < h / 2;
            Arrays.fill(nv21, y * w, (y + 1) * w, (byte) (top ? 81 : 41));
            for (int x = 0; y % 2 == 0 && x < w; x += 2) {
                nv21[w * h + y / 2 * w + x] = (byte) (top ? 240 : 110);
                nv21[w * h + y / 2 * w + x + 1] = (byte) (top ? 90 : 240);
            }
        }
        return nv21;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The raw callback is ignored in this stub; Android calls it, with null data when no raw
        // buffer was added.
        Camera.Size size = getParameters().getPictureSize();
        int[] pixels = new int[size.width * size.height];
        Arrays.fill(pixels, 0, pixels.length / 2, Color.RED);
        Arrays.fill(pixels, pixels.length / 2, pixels.length, Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        stopPreview();
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(out.toByteArray(), realCamera);
            }
        });
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        // Always reports success in this stub; a real camera passes false when focusing fails.
        handler.post(() -> {
            if (callback != null) {
                callback.onAutoFocus(true, realCamera);
            }
        });
    }
}
