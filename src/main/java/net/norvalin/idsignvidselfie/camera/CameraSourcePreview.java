/*
 * Hosts a camera preview surface and keeps an optional fixed-size corner view at the top right,
 * above the other children. Starting the camera needs two events that can arrive in either order:
 * start() stores the camera source and overlay and marks a start as requested, and the surface
 * callback marks the surface as available. Each event calls startIfReady, which opens the camera
 * only once both hold, then gives the overlay the preview size in portrait terms and clears its
 * graphics. onMeasure and onLayout give every child except the corner view the whole area.
 */
package net.norvalin.idsignvidselfie.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Shows the camera preview on a surface that fills the view, with the overlay and any corner view
 * (such as a close button) on top of it. The camera starts once the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    /**
     * Created in the constructor and added as the first child; the camera source renders into its
     * holder.
     */
    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;
    private View cornerView;
    private int cornerWidth;
    private int cornerHeight;
    /**
     * Set by start() and cleared by stop() or by a successful start, so a request made before the
     * surface exists stays pending until surfaceCreated.
     */
    private boolean startRequested;
    /**
     * Tracks the surface's life through the holder callback, so a start requested after the
     * surface is destroyed waits for the next surfaceCreated.
     */
    private boolean surfaceAvailable;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Set before the call so that a start already requested passes the check in
                // startIfReady.
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // The callback cannot throw, so a failed start is only logged. startRequested
                    // stays true, so the next surfaceCreated tries again.
                    android.util.Log.e("CameraSourcePreview", "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only blocks later starts; the camera is not stopped here.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    /**
     * Throws only when the surface already exists and the camera start fails. Otherwise the start
     * is deferred to the surface callback, where a failure is only logged.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    private void startIfReady() throws IOException {
        // cameraSource is null before the first start() and after release(), so nothing starts
        // until start() supplies a new one.
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            // With no preview size the overlay keeps its earlier geometry and graphics.
            if (overlay != null && cameraSource.getPreviewSize() != null) {
                // A 1280x720 preview gives the overlay width 720 and height 1280, whichever way
                // round the camera reports it.
                Size size = cameraSource.getPreviewSize();
                // The preview is shown upright: its long side is the height.
                overlay.setCameraInfo(Math.min(size.getWidth(), size.getHeight()),
                        Math.max(size.getWidth(), size.getHeight()), cameraSource.getCameraFacing());
                // Drops graphics left from an earlier session, which would otherwise be drawn
                // against the new geometry.
                overlay.clear();
            }
            // Reached only when the start did not throw. A failed start leaves the request
            // pending.
            startRequested = false;
        }
    }

    /**
     * Keeps the cameraSource reference, so release() can still free it afterwards.
     */
    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    /** Releases the camera source and takes its overlay off the preview. */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
        if (overlay != null) {
            // Detaches the overlay from this view, so a later start() with another overlay does
            // not leave the old one on screen.
            removeView(overlay);
            overlay = null;
        }
    }

    /** A view of the given size kept in the top-right corner, above the preview. */
    public void addCornerView(View view, int width, int height) {
        // Only one corner view is kept; a new one replaces the old one.
        if (cornerView != null) {
            removeView(cornerView);
        }
        cornerView = view;
        cornerWidth = width;
        cornerHeight = height;
        addView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lets the base class set this view's own size from the specs; each child is then given an
        // exact size below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == cornerView) {
                child.measure(MeasureSpec.makeMeasureSpec(cornerWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cornerHeight, MeasureSpec.EXACTLY));
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == cornerView) {
                // With a width of 1080 and a 120x120 corner view, it spans x 960 to 1080 and y 0
                // to 120.
                child.layout(width - cornerWidth, 0, width, cornerHeight);
            } else {
                child.layout(0, 0, width, height);
            }
        }
        if (cornerView != null) {
            // Moves the corner view to the end of the child list, so it draws above the surface
            // and the overlay even if they were added after it.
            cornerView.bringToFront();
        }
    }
}
