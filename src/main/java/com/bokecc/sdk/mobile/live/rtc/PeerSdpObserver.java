/*
 * Receives the WebRTC SDP callbacks for one RtcClient and sends local descriptions over its
 * socket. A created offer is handed to the client's single-thread executor as a
 * SetLocalDescriptionTask, which then calls back into sendSessionDescription. Failures and set
 * success are only logged.
 */
package com.bokecc.sdk.mobile.live.rtc;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

class PeerSdpObserver implements SdpObserver {

    final RtcClient client;

    PeerSdpObserver(RtcClient client) {
        this.client = client;
    }

    @Override
    public void onCreateFailure(String error) {
        Log.d("rtcclient", this.client.peerId + ":onCreateFailure");
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d("rtcclient", this.client.peerId + ":onCreateSuccess");
        // Queued rather than run here, so setting and sending the local description keep their
        // order with other executor work, such as a later incoming answer.
        client.executor.execute(new SetLocalDescriptionTask(this, sessionDescription));
    }

    @Override
    public void onSetFailure(String error) {
        Log.d("rtcclient", "onSetFailure:" + error);
    }

    @Override
    public void onSetSuccess() {
        Log.d("rtcclient", this.client.peerId + ":onSetSuccess");
    }



    final void sendSessionDescription(SessionDescription sdp, String toId) {
        try {
            JSONObject dataJsonObject = new JSONObject();
            // The inner object takes the {"type","sdp"} shape that buildSessionDescription on the
            // receiving side reads through its "sdp" key.
            dataJsonObject.put("type", sdp.type.canonicalForm());
            dataJsonObject.put("sdp", sdp.description);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fromname", client.viewer.getName());
            jsonObject.put("fromid", client.viewer.getId());
            jsonObject.put("fromrole", "student");
            jsonObject.put("toid", toId);
            // The event is always "offer", whatever sdp.type holds.
            jsonObject.put("event", "offer");
            jsonObject.put("type", client.connectType.getType());
            // The data is nested as a JSON string rather than an object, so a receiver has to
            // parse it a second time.
            jsonObject.put("data", dataJsonObject.toString());
            client.socket.emit("speak_message", jsonObject.toString());
        } catch (JSONException e) {
            Log.e("rtcclient", e.getLocalizedMessage());
        }
    }

}
