// Stand-in for WebRTC's org.webrtc.Camera1Enumerator (native libjingle helpers): names the android.hardware.Camera devices
// ("Camera <index>, Facing front|back, Orientation <deg>") and lists their preview sizes.
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Camera1Enumerator {
    public Camera1Enumerator() {
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        int index = cameraIndex(deviceName);
        // An unknown device name gives an empty list here, while WebRTC's Camera1Enumerator throws
        // IllegalArgumentException for it.
        if (index < 0) {
            return formats;
        }
        Camera camera = Camera.open(index);
        try {
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height));
            }
        } finally {
            camera.release();
        }
        return formats;
    }

    static String deviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return "Camera " + index + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                + ", Orientation " + info.orientation;
    }

    static int cameraIndex(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (deviceName(i).equals(deviceName)) {
                return i;
            }
        }
        return -1;
    }
}
