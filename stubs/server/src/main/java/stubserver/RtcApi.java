package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Operator side of mic co-hosting (speak) for the stand-in live service. The viewer's speak events
 * (request_speak, speak_enter, speak_message, hangup_*) are relayed by LiveApi; this part plays the teacher:
 *
 * <pre>
 * POST /admin/speak?room=ID&viewer=VIEWER_ID&action=ACTION[&mode=agora]
 *   accept      accept_speak to the viewer: SELF {videosize = the room's publishInfo.resolution};
 *               agora {videosize, channelId, viewToken, appId = upper-case hex of Base64 of the room's
 *               Agora app id}. -> the payload sent
 *   peers       speak_peer_list for the viewer (the teachers as main speakers, the other viewers in the call)
 *   answer      speak_message {event:"answer", fromid: teacher, data: "{type:answer, sdp}"}, the SDP made from
 *               the last offer the viewer sent (404 when it sent none)
 *   candidate   speak_message {event:"", fromid: teacher, data: "{sdpMid, sdpMLineIndex, candidate}"} for the
 *               offer's first media section, a host candidate on this server's address
 *   disconnect  speak_disconnect (agora: speak_disconnect_third_party) {disconnectid: viewer}; the viewer leaves
 *               the room's "speaking" list
 * GET  /admin/speak?room=ID                 -> {speakRequests, speaking} of the room
 * </pre>
 */
public class RtcApi implements Main.Part {

    private Main m;
    /** Agora app id per room, made on first use. */
    private final Map<String, String> agoraAppIds = new ConcurrentHashMap<>();

    @Override
    public void register(Main m) {
        this.m = m;
        m.route("/admin/speak", this::speak);
    }

    Main.Resp speak(Main.Req r) {
        String roomId = r.q("room", "");
        JSONObject room = m.rooms.get(roomId);
        LiveApi live = LiveApi.of(m);
        if (room == null || live == null) return Main.Resp.status(404, "no room");
        JSONObject rt = live.rt(room);
        String action = r.q("action");
        if (action == null) {
            return Main.Resp.json(new JSONObject().put("speakRequests", rt.getJSONArray("speakRequests"))
                    .put("speaking", rt.getJSONArray("speaking")));
        }
        String viewer = r.q("viewer", "");
        boolean agora = "agora".equals(r.q("mode"));
        String teacher = live.firstPublisher(room);
        JSONObject payload;
        String event = "speak_message";
        switch (action) {
            case "accept": {
                event = "accept_speak";
                payload = new JSONObject().put("videosize", room.getJSONObject("publishInfo").getString("resolution"));
                if (agora) {
                    String appId = agoraAppIds.computeIfAbsent(roomId, k -> LiveApi.id("AGORA"));
                    String b64 = Base64.getEncoder().encodeToString(appId.getBytes(StandardCharsets.UTF_8));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : b64.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02X", b));
                    payload.put("channelId", roomId + "_" + viewer).put("viewToken", LiveApi.id("TOKEN")).put("appId", hex.toString());
                }
                break;
            }
            case "peers":
                m.emit(roomId, "speak_peer_list", live.peers(room, viewer), viewer);
                return Main.Resp.json(live.peers(room, viewer));
            case "answer": {
                String offer = lastOffer(roomId, viewer);
                if (offer == null) return Main.Resp.status(404, "no offer from " + viewer);
                String sdp = answerSdp(offer);
                payload = new JSONObject().put("event", "answer").put("fromid", teacher).put("fromrole", "publisher")
                        .put("data", new JSONObject().put("type", "answer").put("sdp", sdp).toString());
                break;
            }
            case "candidate": {
                String offer = lastOffer(roomId, viewer);
                String mid = offer == null ? null : firstMid(offer);
                if (mid == null) return Main.Resp.status(404, "no offer from " + viewer);
                String candidate = "candidate:1 1 udp 2122260223 " + m.ip + " " + (50000 + LiveApi.RANDOM.nextInt(10000)) + " typ host";
                payload = new JSONObject().put("event", "").put("fromid", teacher).put("fromrole", "publisher")
                        .put("data", new JSONObject().put("sdpMid", mid).put("sdpMLineIndex", 0).put("candidate", candidate).toString());
                break;
            }
            case "disconnect":
                event = agora ? "speak_disconnect_third_party" : "speak_disconnect";
                payload = new JSONObject().put("disconnectid", viewer);
                synchronized (live) {
                    LiveApi.remove(rt.getJSONArray("speaking"), "viewerId", viewer);
                }
                break;
            default:
                return Main.Resp.status(400, "unknown action");
        }
        m.emit(roomId, event, payload, viewer);
        return Main.Resp.json(payload);
    }

    /** SDP text of the last offer the viewer sent in the room. */
    String lastOffer(String roomId, String viewer) {
        List<JSONObject> list = m.events.get(roomId);
        String sdp = null;
        for (JSONObject e : Main.copy(list)) {
            if (!"speak_message".equals(e.getString("event")) || !viewer.equals(e.optString("viewerId"))) continue;
            JSONObject msg = e.optJSONObject("data");
            if (msg != null && "offer".equals(msg.optString("event"))) {
                sdp = Main.obj(msg.optString("data")).optString("sdp", null);
            }
        }
        return sdp;
    }

    static String firstMid(String sdp) {
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("a=mid:")) return line.substring(6);
        }
        return null;
    }

    /** The answer to an offer: the same media sections, own origin and ICE credentials, active DTLS role. */
    static String answerSdp(String offer) {
        StringBuilder out = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.isEmpty()) continue;
            if (line.startsWith("o=")) line = "o=- " + (1000000 + LiveApi.RANDOM.nextInt(9000000)) + " 2 IN IP4 127.0.0.1";
            else if (line.startsWith("a=ice-ufrag:")) line = "a=ice-ufrag:" + Integer.toHexString(LiveApi.RANDOM.nextInt());
            else if (line.startsWith("a=ice-pwd:")) line = "a=ice-pwd:" + Long.toHexString(LiveApi.RANDOM.nextLong()) + Long.toHexString(LiveApi.RANDOM.nextLong());
            else if (line.equals("a=setup:actpass")) line = "a=setup:active";
            out.append(line).append("\r\n");
        }
        return out.toString();
    }
}
