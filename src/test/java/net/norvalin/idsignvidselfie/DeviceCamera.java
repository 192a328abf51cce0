package net.norvalin.idsignvidselfie;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * Test helper: the device's camera as Robolectric's shadow gives it, streaming the preview frames
 * a test hands in and answering a shot with the JPEG the test made, as the camera would.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * Static, so it is shared by every test in the class; the picture handed back by every
     * takePicture, including a null one.
     */
    static byte[] picture;
    static Camera previewing;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        // Set only while a buffered preview callback is registered; tests poll it to see whether
        // the camera is still previewing.
        previewing = callback == null ? null : camera;
    }

    /** The sensor's orientation is fixed; Robolectric's shadow would store the display's in its place. */
    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    /**
     * One preview frame from the running camera: a light grey ground with the marks painted on it,
     * each {left, top, right, bottom} in percent of the upright picture and its NV21 {Y, Cr, Cb}.
     * The sensor lies a quarter turn from upright (orientation 90), so upright x runs up its rows.
     */
    static void deliverFrame(int[]... marks) {
        Camera.Size size = previewing.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // NV21 holds w*h luma bytes, then one interleaved V/U pair per 2x2 block, w*h/2 bytes in
        // all.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 220);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int[] mark : marks) {
            // Upright width spans the sensor's h rows, and upright height its w columns.
            for (int x = mark[0] * h / 100; x < mark[2] * h / 100; x++) {
                for (int y = mark[1] * w / 100; y < mark[3] * w / 100; y++) {
                    // Upright x counts rows up from the bottom, so x = 0 lands on sensor row h -
                    // 1.
                    int sensor = (h - 1 - x) * w + y;
                    // With w = 640, sensor pixel (row 5, column 9) has its V byte at w*h + 1280 +
                    // 8.
                    int vu = w * h + sensor / w / 2 * w + sensor % w / 2 * 2;
                    nv21[sensor] = (byte) mark[4];
                    nv21[vu] = (byte) mark[5];
                    nv21[vu + 1] = (byte) mark[6];
                }
            }
        }
        ((ShadowCamera) org.robolectric.shadow.api.Shadow.extract(previewing)).invokePreviewCallback(nv21);
    }
}
