// Stand-in for WebRTC's org.webrtc.AudioSource (native libjingle): the microphone source with its constraints; nothing is captured.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    private boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }
}
