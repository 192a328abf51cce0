/*
 * Draws a stroked rectangle on a camera overlay to mark an area given in source coordinates, and
 * tests whether points or rectangles fall inside that area. Drawing and hit testing both map the
 * stored boundaries through the overlay's translateX and translateY. Both also swap left and right
 * when that mapping mirrors them, so they work on the same on-screen rectangle. Changing the
 * colour updates only the paint and asks the overlay to redraw.
 */
package net.norvalin.idsignvidselfie;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import net.norvalin.idsignvidselfie.camera.GraphicOverlay;

public class DetectionAreaGraphic extends GraphicOverlay.Graphic {

    private Paint sRectPaint;
    private int rectColor = Color.WHITE;
    private int mId;
    private Rect boundaries;

    DetectionAreaGraphic(GraphicOverlay overlay , Rect boundaries) {
        super(overlay);
        this.boundaries = boundaries;
        // sRectPaint is an instance field, so it starts null for every new graphic and this block
        // runs each time. Each graphic therefore gets its own white, 4-pixel stroke paint.
        if (sRectPaint == null) {
            sRectPaint = new Paint();
            sRectPaint.setColor(rectColor);
            sRectPaint.setStyle(Paint.Style.STROKE);
            sRectPaint.setStrokeWidth(4.0f);
        }

        postInvalidate();
    }

    public void setRectColor(int color){
    	rectColor = color;
    	sRectPaint.setColor(rectColor);
    	postInvalidate();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    @Override
    public boolean contains(float x, float y) {
        boolean contained = false;
        // With no boundaries, no point is ever contained.
        if(boundaries != null) {
            RectF rect = new RectF(boundaries);
            rect.left = translateX(rect.left);
            rect.top = translateY(rect.top);
            rect.right = translateX(rect.right);
            rect.bottom = translateY(rect.bottom);

            // A mirroring translateX can put right left of left, for example left 100 mapping to
            // 500 and right 300 mapping to 300, which the swap turns back into 300..500. Only the
            // horizontal edges are reordered; top and bottom keep their order.
            if (rect.right < rect.left) {
                float hold = rect.left;
                rect.left = rect.right;
                rect.right = hold;
            }

            // The query point goes through the same translation, so x and y must be in the same
            // source coordinates as boundaries. The comparisons are strict, so a point exactly on
            // an edge counts as outside.
            float xx = translateX(x);
            float yy = translateY(y);
            contained = (rect.left < xx && rect.right > xx && rect.top < yy && rect.bottom > yy);
        }
        return contained;
    }

    /**
     * True only when all four corners pass the strict point test, meaning r lies wholly inside the
     * area without touching its border.
     */
    public boolean contains(RectF r)
    {
        return (this.contains(r.left, r.top) &&
                this.contains(r.left, r.bottom) &&
                this.contains(r.right, r.top) &&
                this.contains(r.right, r.bottom));
    }

    /**
     * Draws the detection area rectangle on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {

        if(boundaries != null)
        {
            RectF rect = new RectF(boundaries);
            rect.left = translateX(rect.left);
            rect.top = translateY(rect.top);
            rect.right = translateX(rect.right);
            rect.bottom = translateY(rect.bottom);

            if (rect.right < rect.left) {
                float hold = rect.left;
                rect.left = rect.right;
                rect.right = hold;
            }
            // Draws the same translated, left/right-ordered rectangle that contains tests against.
            canvas.drawRect(rect, sRectPaint);
        }
    }

}
