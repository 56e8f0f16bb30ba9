// Stand-in for WebRTC's org.webrtc.SdpObserver (native libjingle): the answer of createOffer and set*Description, called by the
// PeerConnection stand-in on its signaling thread.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
