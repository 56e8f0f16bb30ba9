// Stand-in for WebRTC's org.webrtc.AudioTrack (native libjingle): an audio track that can be enabled or muted.
package org.webrtc;

public class AudioTrack {
    final String id;
    final AudioSource source;
    private boolean enabled = true;

    AudioTrack(String id, AudioSource source) {
        this.id = id;
        this.source = source;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    boolean enabled() {
        return enabled;
    }
}
