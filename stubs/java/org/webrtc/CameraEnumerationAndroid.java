// Stand-in for WebRTC's org.webrtc.CameraEnumerationAndroid (native libjingle helpers): a camera capture format.
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public final int width;
        public final int height;

        public CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
