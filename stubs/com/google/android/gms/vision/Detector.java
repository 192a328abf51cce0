// Stand-in for Play services' vision detector: frames go to detect(), whose items go to the
// processor. The vision models are part of the services app this machine lacks.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    /**
     * Always true in this stub, unlike the library, which gives false while the detector's
     * dependencies are still unavailable.
     */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        synchronized (this) {
            if (processor != null) {
                processor.receiveDetections(new Detections<>(items));
            }
        }
    }

    public void release() {
        synchronized (this) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    /** Width of the frame once it stands upright. */
    protected static int uprightWidth(Frame frame) {
        return frame.getRotation() % 2 == 0 ? frame.getWidth() : frame.getHeight();
    }

    /** Height of the frame once it stands upright. */
    protected static int uprightHeight(Frame frame) {
        return frame.getRotation() % 2 == 0 ? frame.getHeight() : frame.getWidth();
    }

    /** Index in the frame's luminance plane of the pixel at x, y of the upright frame. */
    protected static int pixel(Frame frame, int x, int y) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        switch (frame.getRotation()) {
            case 1:
                return (h - 1 - x) * w + y;
            case 2:
                return (h - 1 - y) * w + w - 1 - x;
            case 3:
                return x * w + w - 1 - y;
            default:
                return y * w + x;
        }
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
