/*
 * Runs on the client's executor once an offer exists: it sets the offer as the local description,
 * then sends it as an "offer" message to the current peer.
 */
package com.bokecc.sdk.mobile.live.rtc;

import org.webrtc.SessionDescription;

class SetLocalDescriptionTask implements Runnable {

    final PeerSdpObserver observer;

    final SessionDescription description;

    SetLocalDescriptionTask(PeerSdpObserver observer, SessionDescription description) {
        this.observer = observer;
        this.description = description;
    }

    @Override
    public void run() {
        this.observer.client.peerConnection.setLocalDescription(this.observer.client.sdpObserver, description);
        this.observer.sendSessionDescription(description, this.observer.client.peerId);
    }

}
