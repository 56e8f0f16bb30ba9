// Stand-in for WebRTC's org.webrtc.DataChannel (native libjingle): no data channels are negotiated here; the SDK only names the type in
// PeerConnection.Observer.onDataChannel.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
