// Stand-in for Play services' vision detector: frames go to detect(), whose items go to the
// processor. The vision models are part of the services app this machine lacks.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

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
