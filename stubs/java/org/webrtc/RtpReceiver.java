// Stand-in for WebRTC's org.webrtc.RtpReceiver (native libjingle): the SDK only names the type in PeerConnection.Observer.onAddTrack.
package org.webrtc;

public class RtpReceiver {
    private RtpReceiver() {
    }
}
