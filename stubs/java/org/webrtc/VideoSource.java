// Stand-in for WebRTC's org.webrtc.VideoSource (native libjingle): the source fed by a capturer.
package org.webrtc;

public class VideoSource {
    final VideoCapturer capturer;
    private boolean disposed;

    VideoSource(VideoCapturer capturer) {
        this.capturer = capturer;
    }

    public void dispose() {
        disposed = true;
    }
}
