// Stand-in for WebRTC's org.webrtc.RendererCommon (native libjingle helpers): the scaling types of renderer views.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
