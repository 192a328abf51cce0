/*
 * Holds a list of graphics and the preview geometry under one lock and draws the graphics over the
 * preview. setCameraInfo supplies the preview size and camera facing. The scale factors are the
 * view size divided by the preview size, and they are recomputed on a size change and before each
 * draw. Each Graphic maps its preview coordinates to view coordinates with translateX and
 * translateY, mirrored horizontally for the front camera. add, clear and setCameraInfo take the
 * lock and then post an invalidate, so their changes appear on the next draw.
 */
package net.norvalin.idsignvidselfie.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics given in camera preview coordinates over the preview, scaled to the view and
 * mirrored for the front camera.
 */
public class GraphicOverlay extends View {
    /**
     * Guards the list and the geometry. onDraw holds it while iterating, so an add or clear from
     * another thread cannot change the list during a draw.
     */
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;
    /**
     * Both factors start at 1, so coordinates pass through unscaled until the preview and view
     * sizes are both known.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;
    /**
     * Defaults to the back camera, so nothing is mirrored until setCameraInfo says otherwise.
     */
    private int facing = CameraSource.CAMERA_FACING_BACK;

    public GraphicOverlay(Context context) {
        super(context);
    }

    /**
     * A graphic drawn over the preview; it gives its coordinates in the preview's space and
     * translates them into the view's with translateX and translateY.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public abstract boolean contains(float x, float y);

        public float translateX(float x) {
            float scaled = x * overlay.widthScaleFactor;
            // With a view 720 wide, a scale of 1 and x=100, the front camera gives 620 and the
            // back camera gives 100.
            return overlay.facing == CameraSource.CAMERA_FACING_FRONT ? overlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * overlay.heightScaleFactor;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale();
    }

    private void updateScale() {
        synchronized (lock) {
            // Skipped while any size is zero, before setCameraInfo or before the first layout.
            // This avoids a division by zero and keeps the previous factors. A 1080x1920 view over
            // a 720x1280 preview gives 1.5 for both.
            if (previewWidth != 0 && previewHeight != 0 && getWidth() != 0 && getHeight() != 0) {
                widthScaleFactor = (float) getWidth() / previewWidth;
                heightScaleFactor = (float) getHeight() / previewHeight;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // setCameraInfo does not rescale by itself; the redraw it posts lands here, so a new
        // preview size takes effect on the next draw.
        updateScale();
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
