// Stand-in for WebRTC's org.webrtc.VideoRenderer (native libjingle): binds a track to a view that would draw its frames; no frames are
// decoded here.
package org.webrtc;

public class VideoRenderer {
    /** A view that draws frames (SurfaceViewRenderer). */
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
