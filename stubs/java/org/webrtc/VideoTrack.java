// Stand-in for WebRTC's org.webrtc.VideoTrack (native libjingle): a video track with the renderers attached to it.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class VideoTrack {
    final String id;
    final VideoSource source;
    final List<VideoRenderer> renderers = new LinkedList<>();
    private boolean enabled = true;

    VideoTrack(String id, VideoSource source) {
        this.id = id;
        this.source = source;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
