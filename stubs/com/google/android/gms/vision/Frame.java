// Stand-in for Google Play services' vision Frame (play-services-vision): the real detectors run
// in the Google Play services app. One camera image: NV21 (or NV16/YV12) bytes of a width and
// height; the first width*height bytes are the grey (luminance) plane the detectors read.
package com.google.android.gms.vision;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {

    public static class Metadata {
        private final int width;
        private final int height;

        Metadata(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class Builder {
        private ByteBuffer data;
        private int width;
        private int height;

        public Builder() {
        }

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null) {
                throw new IllegalArgumentException("Null image data supplied.");
            }
            if (data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data size.");
            }
            if (format != ImageFormat.NV16 && format != ImageFormat.NV21 && format != ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            this.data = data;
            this.width = width;
            this.height = height;
            return this;
        }

        public Frame build() {
            if (data == null) {
                throw new IllegalStateException("Missing image data.  Call setImageData to specify the image");
            }
            return new Frame(data, new Metadata(width, height));
        }
    }

    private final ByteBuffer data;
    private final Metadata metadata;

    private Frame(ByteBuffer data, Metadata metadata) {
        this.data = data;
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The image bytes; the grey plane comes first. */
    public ByteBuffer getGrayscaleImageData() {
        return data;
    }
}
