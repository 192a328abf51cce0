// Stand-in for Play services' multi-detector: hands each frame to every detector it holds.
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class MultiDetector extends Detector<Object> {
    private final List<Detector<?>> detectors = new ArrayList<>();

    @Override
    public SparseArray<Object> detect(Frame frame) {
        return new SparseArray<>();
    }

    @Override
    public boolean isOperational() {
        for (Detector<?> detector : detectors) {
            if (!detector.isOperational()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void receiveFrame(Frame frame) {
        for (Detector<?> detector : detectors) {
            detector.receiveFrame(frame);
        }
    }

    @Override
    public void release() {
        for (Detector<?> detector : detectors) {
            detector.release();
        }
    }

    public static class Builder {
        private final MultiDetector multiDetector = new MultiDetector();

        public Builder add(Detector<?> detector) {
            multiDetector.detectors.add(detector);
            return this;
        }

        /**
         * Builds even when no detector was added, unlike Play services, whose build throws in that
         * case.
         */
        public MultiDetector build() {
            return multiDetector;
        }
    }
}
