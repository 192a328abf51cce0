// Stand-in for Play services' vision frame: the image data of one camera preview frame and the
// quarter turns (0-3, clockwise) that stand it upright.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer data;
    private int width;
    private int height;
    private int format;
    private int rotation;

    public ByteBuffer getImageData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.width = width;
            frame.height = height;
            frame.format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            frame.rotation = rotation;
            return this;
        }

        /**
         * Returns even without image data; the library's build throws then.
         */
        public Frame build() {
            return frame;
        }
    }
}
