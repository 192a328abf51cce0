// Stand-in for Play services' text recognizer, without the services app's text model. Its rule:
// a row of the upright frame holds text when some of its pixels are dark (luminance under 100) and
// most are light, the ground; each run of such rows is one TextBlock, its box the run's rows by
// its dark pixels' x extent. The value is empty, not null: the stand-in reads no characters.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;

public class TextRecognizer extends Detector<TextBlock> {

    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        ByteBuffer data = frame.getImageData();
        int width = uprightWidth(frame);
        int height = uprightHeight(frame);
        SparseArray<TextBlock> blocks = new SparseArray<>();
        Rect run = null;
        for (int y = 0; y <= height; y++) {
            int dark = 0;
            int left = width;
            int right = 0;
            for (int x = 0; y < height && x < width; x++) {
                if ((data.get(pixel(frame, x, y)) & 0xff) < 100) {
                    dark++;
                    left = Math.min(left, x);
                    right = x + 1;
                }
            }
            if (dark > 0 && dark < width / 2) {
                if (run == null) {
                    run = new Rect(left, y, right, y + 1);
                } else {
                    run.union(left, y, right, y + 1);
                }
            } else if (run != null) {
                blocks.append(blocks.size(), new TextBlock("", run));
                run = null;
            }
        }
        return blocks;
    }

    public static class Builder {
        /**
         * The context is ignored in this stub; the library's builder uses it to reach the text
         * model.
         */
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
