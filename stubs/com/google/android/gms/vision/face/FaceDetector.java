// Stand-in for Play services' face detector, without the services app's face model. Its rule:
// the skin-toned pixels of the upright frame (NV21 chroma Cb 77-127 and Cr 133-173) make one face,
// the bounding box of those pixels, once they cover at least 1 % of the frame; else no face.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;

public class FaceDetector extends Detector<Face> {

    @Override
    public SparseArray<Face> detect(Frame frame) {
        ByteBuffer data = frame.getImageData();
        int w = frame.getWidth();
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        int skin = 0;
        // One sample per 2x2 block, the block that shares one chroma pair.
        for (int y = 0; y < uprightHeight(frame); y += 2) {
            for (int x = 0; x < uprightWidth(frame); x += 2) {
                int i = pixel(frame, x, y);
                int vu = w * frame.getHeight() + i / w / 2 * w + i % w / 2 * 2;
                int cr = data.get(vu) & 0xff;
                int cb = data.get(vu + 1) & 0xff;
                if (cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173) {
                    skin++;
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x + 2);
                    bottom = Math.max(bottom, y + 2);
                }
            }
        }
        SparseArray<Face> faces = new SparseArray<>();
        if (skin * 4 * 100 >= w * frame.getHeight()) {
            faces.append(0, new Face(new PointF(left, top), right - left, bottom - top));
        }
        return faces;
    }

    public static class Builder {
        /**
         * The context is ignored in this stub; the library's builder uses it to reach the face
         * model.
         */
        public Builder(Context context) {
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
