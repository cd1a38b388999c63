// Stand-in for Google Play services' vision Detector (play-services-vision): the real detectors run
// in the Google Play services app, which no machine here has. receiveFrame runs detect on a frame
// and hands what it found, as Detections (empty when nothing was found, as the real one), to the
// Processor set with setProcessor, on the thread that delivered the frame.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;
        private final Frame.Metadata frameMetadata;
        private final boolean detectorIsOperational;

        public Detections(SparseArray<T> detectedItems, Frame.Metadata frameMetadata,
                          boolean detectorIsOperational) {
            this.detectedItems = detectedItems;
            this.frameMetadata = frameMetadata;
            this.detectorIsOperational = detectorIsOperational;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private final Object processorLock = new Object();
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void receiveFrame(Frame frame) {
        synchronized (processorLock) {
            if (processor == null) {
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            }
            SparseArray<T> items = detect(frame);
            processor.receiveDetections(new Detections<>(items, frame.getMetadata(), isOperational()));
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null) {
                this.processor.release();
            }
            this.processor = processor;
        }
    }

    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }
}
