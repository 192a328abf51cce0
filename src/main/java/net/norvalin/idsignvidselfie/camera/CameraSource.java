/*
 * Wraps the legacy android Camera. Builder sets facing, focus mode and exposure before build.
 * start opens the first camera of that facing, picks the preview size nearest 1280x960, sets NV21
 * format and rotation, and shows the preview. Each preview frame goes to the detector as a vision
 * Frame, cycling two reusable buffers. Focus and picture calls need an open camera; stop releases
 * it, and release also releases the detector. start, stop and the focus and picture calls are
 * synchronized on the instance.
 */
package net.norvalin.idsignvidselfie.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Runs the device camera: shows its preview on a surface, hands every preview frame to the
 * detector, focuses and takes pictures.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final int REQUESTED_WIDTH = 1280;
    private static final int REQUESTED_HEIGHT = 960;

    private final Context context;
    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private String focusMode;
    /**
     * Null leaves the camera's default exposure untouched.
     */
    private Integer exposureCompensation;
    private Camera camera;
    /**
     * Set on each open and null before the first start.
     */
    private Size previewSize;
    /**
     * One of 0, 90, 180 or 270. It is used for pictures and, divided by 90, for detector frames.
     */
    private int rotation;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public Builder setExposureCompensation(int value) {
            cameraSource.exposureCompensation = value;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    public int getCameraFacing() {
        return facing;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Opens the camera of the chosen facing and starts its preview on the surface.
     */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while a camera is open does nothing, even with a different holder.
        if (camera != null) {
            return this;
        }
        camera = openCamera();
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        return this;
    }

    private Camera openCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches. With back at 0 and front at 1, FRONT picks
        // 1.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera opened = Camera.open(cameraId);
        Camera.Parameters parameters = opened.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        if (size == null) {
            // Released before throwing, so the camera is not left open.
            opened.release();
            throw new IOException("Could not find suitable preview size.");
        }
        previewSize = new Size(size.width, size.height);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        rotation = pictureRotation(info);
        parameters.setRotation(rotation);
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (exposureCompensation != null) {
            // Clamped to the supported range. For example, 5 with a range of -3..3 becomes 3.
            parameters.setExposureCompensation(Math.max(parameters.getMinExposureCompensation(),
                    Math.min(parameters.getMaxExposureCompensation(), exposureCompensation)));
        }
        opened.setParameters(parameters);
        // The front preview uses the complement, so a rotation of 270 gives 90 and 0 stays 0.
        opened.setDisplayOrientation(info.facing == CAMERA_FACING_FRONT ? (360 - rotation) % 360 : rotation);

        // NV21 uses 12 bits per pixel, so 1280x960 needs 1843200 bytes, plus one here.
        int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        opened.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                if (data != null && previewSize != null) {
                    detector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setRotation(rotation / 90)
                            .build());
                }
                // The buffer is returned even when a frame is skipped; without it the two buffers
                // run out and frames stop.
                frameCamera.addCallbackBuffer(data);
            }
        });
        // Frames keep arriving only while queued buffers are available.
        opened.addCallbackBuffer(new byte[bufferSize]);
        opened.addCallbackBuffer(new byte[bufferSize]);
        return opened;
    }

    /** The supported preview size nearest to the requested one. */
    private static Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // The distance is the sum of the width and height gaps. 1280x720 scores 240 and
                // 1024x768 scores 448, so 1280x720 wins. Ties keep the earlier size, and a null or
                // empty list gives null.
                int diff = Math.abs(size.width - REQUESTED_WIDTH) + Math.abs(size.height - REQUESTED_HEIGHT);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /** Degrees the sensor image must turn to stand upright on the screen as it is held now. */
    private int pictureRotation(Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        // For a back sensor at 90 with the display at 90, the result is (90 - 90 + 360) % 360 = 0.
        // For a front sensor at 270 with the display at 90, it is (270 + 90) % 360 = 0.
        return info.facing == CAMERA_FACING_FRONT ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.stopPreview();
            // The frame callback is cleared before release, so the detector gets no frame after
            // stop.
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        // The detector is released only here, so stop followed by start can reuse it.
        detector.release();
    }

    /**
     * Focuses on the area, given in the camera's -1000..1000 coordinates.
     *
     * @return false when the camera cannot focus on an area
     */
    public synchronized boolean setFocusAreas(Rect area) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        // A maximum of zero focus areas means the camera cannot focus on an area.
        if (parameters.getMaxNumFocusAreas() <= 0) {
            return false;
        }
        // A single area with weight 1000, the top of the allowed range.
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        camera.setParameters(parameters);
        return true;
    }

    public synchronized void autoFocus(final AutoFocusCallback callback) {
        if (camera == null) {
            // The callback still hears about failure when no camera is open.
            callback.onAutoFocus(false);
            return;
        }
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera focused) {
                callback.onAutoFocus(success);
            }
        });
    }

    public synchronized void takePicture(final ShutterCallback shutter, final PictureCallback picture) {
        if (camera == null) {
            // With no camera open, neither callback is ever called.
            return;
        }
        camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                shutter.onShutter();
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera pictureCamera) {
                picture.onPictureTaken(data);
            }
        });
    }
}
