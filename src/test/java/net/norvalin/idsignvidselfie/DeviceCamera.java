package net.norvalin.idsignvidselfie;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test helper: the device's camera as Robolectric's shadow gives it, streaming the preview frames
 * a test hands in and answering a shot with the JPEG the test made, as the camera would.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    static byte[] picture;
    static Camera previewing;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        previewing = callback == null ? null : camera;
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

    /** One preview frame from the running camera. */
    static void deliverFrame() {
        Camera.Size size = previewing.getParameters().getPreviewSize();
        ((ShadowCamera) org.robolectric.shadow.api.Shadow.extract(previewing)).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }
}
