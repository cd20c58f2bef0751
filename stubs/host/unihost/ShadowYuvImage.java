// Stand-in for the device's YUV-to-JPEG encoder, which Robolectric leaves empty: a shadow of
// android.graphics.YuvImage, registered in robolectric.properties.
package unihost;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/** Turns the NV21 pixels of the asked rectangle into colours and compresses them as JPEG. */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage realImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Reads NV21 whatever the format, and skips Android's IllegalArgumentException checks on
        // rectangle and quality.
        byte[] data = realImage.getYuvData();
        int[] strides = realImage.getStrides();
        int chroma = strides[0] * realImage.getHeight();
        int[] pixels = new int[rectangle.width() * rectangle.height()];
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int lum = data[y * strides[0] + x] & 0xff;
                int vu = chroma + y / 2 * strides[1] + (x & ~1);
                int v = (data[vu] & 0xff) - 128;
                int u = (data[vu + 1] & 0xff) - 128;
                pixels[(y - rectangle.top) * rectangle.width() + x - rectangle.left] =
                        Color.rgb(clamp(lum + 1.402f * v), clamp(lum - 0.344f * u - 0.714f * v), clamp(lum + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(pixels, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }
}
