// Stand-in for WebRTC's org.webrtc.VideoCapturerAndroid (camera capturer on native libjingle): opens the named
// android.hardware.Camera, sets the preview size and starts the preview; the first preview frame is reported as
// onFirstFrameAvailable. Frames are not forwarded to any encoder.
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class VideoCapturerAndroid implements CameraVideoCapturer {
    private final CameraEventsHandler eventsHandler;
    private int cameraIndex;
    private Camera camera;
    private int width;
    private int height;
    private int framerate;

    private VideoCapturerAndroid(int cameraIndex, CameraEventsHandler eventsHandler) {
        this.cameraIndex = cameraIndex;
        this.eventsHandler = eventsHandler;
    }

    /** null when no camera has that name. */
    public static VideoCapturerAndroid create(String deviceName, CameraEventsHandler eventsHandler) {
        int index = Camera1Enumerator.cameraIndex(deviceName);
        return index < 0 ? null : new VideoCapturerAndroid(index, eventsHandler);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        // Opens the camera synchronously on the calling thread, whereas WebRTC's capturer posts
        // this work to its own camera thread.
        openCamera();
    }

    private void openCamera() {
        String name = Camera1Enumerator.deviceName(cameraIndex);
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(name);
        }
        try {
            camera = Camera.open(cameraIndex);
            Camera.Parameters parameters = camera.getParameters();
            // The requested size and rate are set exactly as given; if the camera rejects them,
            // setParameters throws and onCameraError follows, whereas WebRTC first picks the
            // closest supported size and frame-rate range.
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFrameRate(framerate);
            camera.setParameters(parameters);
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    if (eventsHandler != null) {
                        eventsHandler.onFirstFrameAvailable();
                    }
                }
            });
            camera.startPreview();
        } catch (RuntimeException e) {
            camera = null;
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Could not open camera " + name + ": " + e.getMessage());
            }
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            if (eventsHandler != null) {
                eventsHandler.onCameraClosed();
            }
        }
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        closeCamera();
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        boolean capturing = camera != null;
        closeCamera();
        cameraIndex = (cameraIndex + 1) % count;
        if (capturing) {
            openCamera();
        }
        if (switchEventsHandler != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraIndex, info);
            switchEventsHandler.onCameraSwitchDone(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    @Override
    public synchronized void dispose() {
        closeCamera();
    }
}
