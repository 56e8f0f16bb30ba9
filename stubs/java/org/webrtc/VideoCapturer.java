// Stand-in for WebRTC's org.webrtc.VideoCapturer (native libjingle): a frame source for a VideoSource.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
