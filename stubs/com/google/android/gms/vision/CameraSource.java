// Stand-in for Google Play services' vision CameraSource (play-services-vision): the real one ships
// with the vision client library that needs the Google Play services app on a device. It drives
// android.hardware.Camera (which Robolectric shadows) and feeds each preview frame to its Detector.
//
// start(holder) opens the first camera whose CameraInfo.facing is the requested one (throws
// RuntimeException "Could not find requested camera." when there is none: under Robolectric a test
// registers one with ShadowCamera.addCameraInfo(0, info) first), picks from the Camera's
// Parameters.getSupportedPreviewSizes() the size nearest to the requested one (default 1024x768)
// and the fps range nearest to the requested fps, NV21 format and continuous-video focus when asked
// and supported, sets them, and starts the preview on the holder with a preview callback.
// THE PREVIEW SIZE USED FOR DECODING is the one the Camera reports back after that, i.e.
// camera.getParameters().getPreviewSize() read at start (640x480 under Robolectric's default
// parameters, where 320x240 and 640x480 are supported): a frame handed to the preview callback
// (ShadowCamera.invokePreviewCallback) must be NV21 of that size, at least width*height bytes of
// luminance; shorter frames are skipped. The opened Camera is kept in the private field `camera`.
// Unlike the real one, which decodes on a worker thread and drops frames while busy, each frame is
// decoded at once on the thread that delivers it (the Camera's callback thread; under Robolectric
// the caller of invokePreviewCallback), so the Processor runs there. stop() stops the preview and
// releases the camera; release() also releases the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";

    public static class Builder {
        private final Context context;
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private float requestedFps = 30.0f;
        private int requestedPreviewWidth = 1024;
        private int requestedPreviewHeight = 768;
        private boolean autoFocusEnabled;

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            this.context = context;
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            this.facing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            this.requestedFps = fps;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || width > 1000000 || height <= 0 || height > 1000000) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            this.requestedPreviewWidth = width;
            this.requestedPreviewHeight = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            this.autoFocusEnabled = enabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }

    private final Object cameraLock = new Object();
    private final Context context;
    private final Detector<?> detector;
    private final int facing;
    private final float requestedFps;
    private final int requestedPreviewWidth;
    private final int requestedPreviewHeight;
    private final boolean autoFocusEnabled;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera fromCamera) {
            int width;
            int height;
            synchronized (cameraLock) {
                if (camera == null || fromCamera != camera) {
                    return;
                }
                width = previewWidth;
                height = previewHeight;
            }
            if (data == null || data.length < width * height) {
                Log.w(TAG, "Skipping a preview frame of " + (data == null ? 0 : data.length)
                        + " bytes; a " + width + "x" + height + " NV21 frame was expected");
                return;
            }
            Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                    .build();
            detector.receiveFrame(frame);
        }
    };

    private CameraSource(Builder builder) {
        this.context = builder.context;
        this.detector = builder.detector;
        this.facing = builder.facing;
        this.requestedFps = builder.requestedFps;
        this.requestedPreviewWidth = builder.requestedPreviewWidth;
        this.requestedPreviewHeight = builder.requestedPreviewHeight;
        this.autoFocusEnabled = builder.autoFocusEnabled;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            int cameraId = findCamera(facing);
            if (cameraId == -1) {
                throw new RuntimeException("Could not find requested camera.");
            }
            Camera opened = Camera.open(cameraId);
            try {
                Camera.Parameters parameters = opened.getParameters();
                Camera.Size size = nearestPreviewSize(parameters.getSupportedPreviewSizes());
                if (size != null) {
                    parameters.setPreviewSize(size.width, size.height);
                }
                int[] fpsRange = nearestFpsRange(parameters.getSupportedPreviewFpsRange());
                if (fpsRange != null) {
                    parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                            fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                }
                parameters.setPreviewFormat(ImageFormat.NV21);
                if (autoFocusEnabled) {
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else {
                        Log.i(TAG, "Camera auto focus is not supported on this device.");
                    }
                }
                opened.setParameters(parameters);
                Camera.Size used = opened.getParameters().getPreviewSize();
                previewWidth = used.width;
                previewHeight = used.height;
                opened.setPreviewDisplay(surfaceHolder);
                opened.setPreviewCallback(previewCallback);
                camera = opened;
                opened.startPreview();
            } catch (IOException | RuntimeException e) {
                camera = null;
                opened.release();
                throw e;
            }
            return this;
        }
    }

    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            Camera closing = camera;
            camera = null;
            closing.stopPreview();
            closing.setPreviewCallback(null);
            try {
                closing.setPreviewDisplay(null);
            } catch (IOException e) {
                Log.e(TAG, "Failed to clear camera preview: " + e);
            }
            closing.release();
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] nearestFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }
}
