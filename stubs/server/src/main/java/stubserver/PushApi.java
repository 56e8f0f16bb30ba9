package stubserver;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Publisher (push) side of the stand-in live service: publisher login with the RTMP nodes (seed "pushNodes"), view info, the HTTP
 * DNS lookup (sdk.wscdns.com), live create/start/stop, stream publish (host mode), cloud recording
 * start/pause/resume/stop, and the publisher's socket.io namespace "/push/" + room id, which relays chat,
 * private chat, custom messages, the room user count, kick out and the host-mode events between the publisher
 * and the room's viewer namespace. A room is live (viewers' rtmp/play sees status 0) while its stream is pushed
 * to the RTMP port, and ends when the push stops or the publisher calls live/stop.
 *
 * Per-room push settings ("push" in the room object; defaults below, seedable):
 *   {maxBitrate 1000, openHostMode 0, manuallyRecordMode 0, module 1}
 * Admin: POST /admin/push?room=ID[&openHostMode=][&manuallyRecordMode=][&maxBitrate=][&module=] changes them and
 * answers the room's push settings plus its current live ("pushLive": liveId, status created|started|ended,
 * record IDLE|RECORDING|PAUSE|STOP, nodeId, resolution, bitrate, framerate, isrecord, heartbeats).
 * Publisher events: GET /admin/events?room=push/ID.
 */
public class PushApi implements Main.Part {

    static final String ROOM_API = "room-api.example", STREAM_API = "stream-api.example", HTTP_DNS = "sdk.wscdns.com";
    /** Events emitted to a room's viewer namespace that the publisher gets too (as JSON text, as its SDK reads). */
    static final Set<String> FORWARDED = Set.of("chat_message", "custom_message", "kick_out", "switch_stream",
            "end_stream", "publish_stream");
    Main m;
    /** Lives by id (each has its roomId). */
    final Map<String, JSONObject> lives = new ConcurrentHashMap<>();

    @Override
    public void register(Main m) {
        this.m = m;
        m.route(ROOM_API + "/api/view/login/publisher", this::login);
        m.route(ROOM_API + "/api/view/info", this::info);
        m.route(HTTP_DNS + "/", this::httpDns);
        m.route(STREAM_API + "/api/live/create", this::create);
        m.route(STREAM_API + "/api/live/start", this::start);
        m.route(STREAM_API + "/api/live/stop", this::stop);
        m.route(STREAM_API + "/api/stream/publish", this::publish);
        m.route(STREAM_API + "/api/record/*", this::record);
        m.route("/admin/push", this::admin);
        for (JSONObject room : m.rooms.values()) {
            JSONObject push = room.optJSONObject("push") == null ? new JSONObject() : room.getJSONObject("push");
            room.put("push", push.put("maxBitrate", push.optInt("maxBitrate", 1000))
                    .put("openHostMode", push.optInt("openHostMode", 0))
                    .put("manuallyRecordMode", push.optInt("manuallyRecordMode", 0)).put("module", push.optInt("module", 1)));
            registerSocket(room);
        }
        m.emitHooks.add(this::forward);
        m.pushHooks.add(this::pushing);
    }

    static Main.Resp ok(JSONObject o) {
        return Main.Resp.json(o.put("result", "OK"));
    }

    static Main.Resp fail(String reason) {
        return Main.Resp.json(new JSONObject().put("result", "FAIL").put("reason", reason));
    }

    JSONObject room(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        return room != null && room.getString("userId").equals(r.q("userid")) ? room : null;
    }

    JSONObject live(Main.Req r) {
        return lives.get(r.q("liveid", ""));
    }

    String rtmpUrl(JSONObject room) {
        return rtmpUrl(room, "live");
    }

    /** RTMP URL of the room's stream under an application name (a node). */
    String rtmpUrl(JSONObject room, String app) {
        return "rtmp://" + Main.RTMP_HOST + ":" + Main.RTMP_PORT + "/" + app + "/" + room.getJSONObject("live").getString("stream");
    }

    /** The seed's ingest nodes of one kind ("primary" or "spare": {nodeId, desc[, httpDNSType]}) for the room's stream. */
    JSONArray nodes(JSONObject room, String kind, String token) {
        JSONArray nodes = new JSONArray();
        for (Object o : m.seed.getJSONObject("pushNodes").getJSONArray(kind)) {
            JSONObject seeded = (JSONObject) o;
            String httpDnsType = seeded.optString("httpDNSType", null);
            String app = httpDnsType == null ? "live" : httpDnsType;
            JSONObject n = new JSONObject().put("app", app).put("host", Main.RTMP_HOST).put("desc", seeded.getString("desc"))
                    .put("publishUrl", rtmpUrl(room, app)).put("token", token).put("nodeId", seeded.getString("nodeId"));
            nodes.put(httpDnsType == null ? n : n.put("httpDNSType", httpDnsType));
        }
        return nodes;
    }

    // ---------------------------------------------------------------- HTTP

    /** GET /api/view/login/publisher: account, room and publisher password; opens a publisher session. */
    synchronized Main.Resp login(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        if (room == null) return fail("直播间不存在");
        if (!room.getString("userId").equals(r.q("userid"))) return fail("用户不存在");
        JSONObject publisher = null;
        for (Object o : m.seed.getJSONArray("publishers")) {
            JSONObject p = (JSONObject) o;
            if (p.getString("roomId").equals(room.getString("id")) && p.getString("password").equals(r.q("passwd"))) publisher = p;
        }
        if (publisher == null || !"0".equals(r.q("role"))) return fail("密码错误");
        String name = r.q("name", "").isEmpty() ? publisher.getString("name") : r.q("name");
        String key = LiveApi.id("PS");
        String token = LiveApi.id("TK");
        m.sessions.put(key, new JSONObject().put("key", key).put("kind", "publisher").put("role", publisher.getString("role"))
                .put("roomId", room.getString("id")).put("userId", r.q("userid")).put("viewerId", publisher.getString("id"))
                .put("viewerName", name).put("token", token).put("loginTime", System.currentTimeMillis()));
        JSONObject push = room.getJSONObject("push");
        JSONObject live = new JSONObject().put("publishUrl", rtmpUrl(room))
                .put("publishUrls", nodes(room, "primary", token)).put("sparePublishUrls", nodes(room, "spare", token));
        return ok(new JSONObject().put("name", room.getString("name")).put("desc", room.getString("desc"))
                .put("bitrate", push.getInt("maxBitrate")).put("openHostMode", push.getInt("openHostMode")).put("live", live)
                .put("user", new JSONObject().put("name", name).put("id", publisher.getString("id")).put("sessionId", key))
                .put("pusherNode", new JSONObject().put("primary", Main.SOCKET_HOST + ":" + Main.SOCKET_PORT + "/push"))
                .put("module", push.getInt("module")).put("manuallyRecordMode", push.getInt("manuallyRecordMode")));
    }

    /** GET /api/view/info: the room's base info. */
    synchronized Main.Resp info(Main.Req r) {
        JSONObject room = room(r);
        if (room == null) return Main.Resp.json(LiveApi.fail("直播间不存在"));
        return Main.Resp.json(LiveApi.ok(new JSONObject().put("room", new JSONObject().put("id", room.getString("id"))
                .put("name", room.getString("name")).put("desc", room.getString("desc")))
                .put("live", new JSONObject().put("status", room.getJSONObject("live").getInt("status")))));
    }

    /** GET sdk.wscdns.com with header WS_URL: the URL with its host resolved to this server's address, one per line. */
    Main.Resp httpDns(Main.Req r) {
        String url = r.header("WS_URL");
        if (url == null || url.isEmpty()) return Main.Resp.status(400, "WS_URL needed");
        URI u = URI.create(url);
        return Main.Resp.text(u.getScheme() + "://" + m.ip + (u.getPort() == -1 ? "" : ":" + u.getPort()) + u.getRawPath());
    }

    /**
     * GET /api/live/create: a new live of the room; in host mode (supportassign=1) the room's current live, shared by
     * its publishers, with the publisher's pit.
     */
    synchronized Main.Resp create(Main.Req r) {
        JSONObject room = room(r);
        if (room == null) return fail("直播间不存在");
        JSONObject live = room.optJSONObject("pushLive");
        if (live == null || "ended".equals(live.getString("status")) || !"1".equals(r.q("supportassign"))) {
            live = new JSONObject().put("liveId", LiveApi.id("LIVE")).put("roomId", room.getString("id")).put("status", "created")
                    .put("record", "IDLE").put("pits", new JSONObject()).put("heartbeats", 0);
            room.put("pushLive", live);
            lives.put(live.getString("liveId"), live);
        }
        for (String k : new String[]{"nodeid", "resolution", "bitrate", "framerate", "devicename"}) {
            if (r.q(k) != null) live.put(k.equals("nodeid") ? "nodeId" : k, r.q(k));
        }
        JSONObject answer = new JSONObject().put("id", live.getString("liveId"));
        if ("1".equals(r.q("supportassign"))) {
            JSONObject pits = live.getJSONObject("pits");
            String publisher = r.q("publisherid", "");
            if (!pits.has(publisher)) pits.put(publisher, pits.length() + 1);
            int pit = pits.getInt(publisher);
            JSONObject session = null;
            for (JSONObject s : m.sessions.values()) {
                if ("publisher".equals(s.optString("kind")) && publisher.equals(s.getString("viewerId"))) session = s;
            }
            answer.put("token", session == null ? LiveApi.id("TK") : session.getString("token")).put("pitId", pit)
                    .put("publishUrl", rtmpUrl(room)).put("hostAddress", Main.RTMP_HOST)
                    .put("isMainSpeaker", pit == 1).put("hostMode", room.getJSONObject("push").getInt("openHostMode") == 1)
                    .put("status", m.pushing.getOrDefault(room.getString("id"), 0) > 0 ? 1 : 0);
        }
        return ok(new JSONObject().put("live", answer));
    }

    /** GET /api/live/start?liveid=&isrecord=: the live starts (recording at once when isrecord=1). */
    synchronized Main.Resp start(Main.Req r) {
        JSONObject live = live(r);
        if (live == null || "ended".equals(live.getString("status"))) return fail("直播不存在");
        live.put("status", "started").put("isrecord", r.q("isrecord", "0")).put("startMs", System.currentTimeMillis());
        if ("1".equals(r.q("isrecord"))) live.put("record", "RECORDING");
        return ok(new JSONObject().put("liveId", live.getString("liveId")));
    }

    /** GET /api/live/stop?liveid=: the live ends (and its recording); viewers see the room ended. */
    synchronized Main.Resp stop(Main.Req r) {
        JSONObject live = live(r);
        if (live == null) return fail("直播不存在");
        live.put("status", "ended").put("endMs", System.currentTimeMillis());
        if (!"IDLE".equals(live.getString("record"))) live.put("record", "STOP");
        JSONObject room = m.rooms.get(live.getString("roomId"));
        if (live == room.optJSONObject("pushLive") && LiveApi.instance.isLive(room)) {
            LiveApi.instance.setLiveStatus(room.getString("id"), 2);
        }
        return ok(new JSONObject());
    }

    /** GET /api/stream/publish?roomid=&userid=&pitid=: a host-mode publisher's pit goes on air. */
    synchronized Main.Resp publish(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        JSONObject live = room == null ? null : room.optJSONObject("pushLive");
        if (live == null || !live.getJSONObject("pits").has(r.q("userid", ""))
                || !String.valueOf(live.getJSONObject("pits").getInt(r.q("userid"))).equals(r.q("pitid"))) {
            return fail("推流位不存在");
        }
        live.put("status", "started").put("publishingPit", r.q("pitid"));
        return ok(new JSONObject());
    }

    /** GET /api/record/{start,pause,resume,stop}?liveid=: recording state; a step the state does not allow is HTTP 409. */
    synchronized Main.Resp record(Main.Req r) {
        JSONObject live = live(r);
        if (live == null) return Main.Resp.status(404, "live not found");
        String action = r.path.substring(r.path.lastIndexOf('/') + 1);
        String state = live.getString("record");
        String next;
        switch (action) {
            case "start":
                next = state.equals("IDLE") || state.equals("STOP") ? "RECORDING" : null;
                break;
            case "pause":
                next = state.equals("RECORDING") ? "PAUSE" : null;
                break;
            case "resume":
                next = state.equals("PAUSE") ? "RECORDING" : null;
                break;
            case "stop":
                next = state.equals("RECORDING") || state.equals("PAUSE") ? "STOP" : null;
                break;
            default:
                return null;
        }
        if (next == null) return Main.Resp.status(409, "record " + action + " not allowed while " + state);
        live.put("record", next);
        return ok(new JSONObject().put("record", next));
    }

    synchronized Main.Resp admin(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("room", ""));
        if (room == null) return Main.Resp.status(404, "no room");
        JSONObject push = room.getJSONObject("push");
        for (String k : new String[]{"openHostMode", "manuallyRecordMode", "maxBitrate", "module"}) {
            if (r.q(k) != null) push.put(k, Integer.parseInt(r.q(k)));
        }
        return Main.Resp.json(new JSONObject(push.toMap()).put("pushLive", room.optJSONObject("pushLive") == null
                ? JSONObject.NULL : room.getJSONObject("pushLive")));
    }

    // ---------------------------------------------------------------- live state

    /** RTMP push of a room started or ended: the room goes live (with the publisher's live id) or ends. */
    synchronized void pushing(String roomId, boolean on) {
        JSONObject room = m.rooms.get(roomId);
        JSONObject pushLive = room.optJSONObject("pushLive");
        if (on) {
            LiveApi.instance.setLiveStatus(roomId, 0);
            if (pushLive != null && !"ended".equals(pushLive.getString("status"))) {
                room.getJSONObject("live").put("liveId", pushLive.getString("liveId"));
            }
        } else if (LiveApi.instance.isLive(room)) {
            LiveApi.instance.setLiveStatus(roomId, 2);
        }
    }

    // ---------------------------------------------------------------- socket.io

    String pushNsp(String roomId) {
        return "push/" + roomId;
    }

    static String text(Object payload) {
        return payload == null ? "" : payload instanceof String ? (String) payload : String.valueOf(payload);
    }

    /** Emit hook: room events the publisher also gets, as JSON text; to = a publisher id sends only to that publisher. */
    Object forward(String nspName, String event, Object payload, String to) {
        if (m.rooms.containsKey(nspName) && FORWARDED.contains(event)) {
            for (SocketIOClient c : m.nsp(pushNsp(nspName)).getAllClients()) {
                JSONObject s = m.session(c);
                if (to == null || (s != null && to.equals(s.getString("viewerId")))) m.emitTo(c, event, text(payload));
            }
        }
        return payload;
    }

    void registerSocket(JSONObject room) {
        String roomId = room.getString("id");
        SocketIONamespace ns = m.nsp(pushNsp(roomId));
        ns.addConnectListener(c -> {
            JSONObject s = m.session(c);
            if (s == null || !"publisher".equals(s.optString("kind")) || !roomId.equals(s.getString("roomId"))) {
                System.out.println("socket /" + pushNsp(roomId) + ": unknown publisher session, disconnecting");
                c.disconnect();
            }
        });
        m.on(ns, "chat_message", (c, d) -> {
            JSONObject s = m.session(c);
            String text = text(d);
            if (text.isEmpty() || text.length() > 300) return;
            m.emit(roomId, "chat_message", new JSONObject().put("userid", s.getString("viewerId")).put("username", s.getString("viewerName"))
                    .put("userrole", s.getString("role")).put("useravatar", "").put("msg", text).put("role", 1)
                    .put("groupId", "").put("usercustommark", "").put("status", "0"));
        });
        m.on(ns, "private_chat", (c, d) -> {
            JSONObject s = m.session(c);
            JSONObject msg = Main.obj(d);
            String to = msg.optString("touserid");
            msg.put("fromuserid", s.getString("viewerId")).put("fromusername", s.getString("viewerName"))
                    .put("fromuserrole", s.getString("role")).put("fromuseravatar", "");
            if (!msg.has("time")) msg.put("time", LiveApi.clock());
            for (SocketIOClient v : m.nsp(roomId).getAllClients()) {
                JSONObject vs = m.session(v);
                if (vs != null && to.equals(vs.getString("viewerId"))) {
                    msg.put("tousername", vs.getString("viewerName"));
                    m.emitTo(v, "private_chat", msg);
                }
            }
            m.emitTo(c, "private_chat_self", msg.toString());
        });
        m.on(ns, "room_user_count", (c, d) -> m.emitTo(c, "room_user_count",
                String.valueOf(room.getJSONObject("runtime").optInt("baseUserCount") + LiveApi.instance.studentCount(roomId))));
        ns.addEventListener("pi", Object.class, (c, d, ack) -> {
            synchronized (this) {
                JSONObject live = room.optJSONObject("pushLive");
                if (live != null) live.put("heartbeats", live.optInt("heartbeats") + 1).put("lastHeartbeat", System.currentTimeMillis());
            }
        });
        // a viewer's private message to the publisher
        m.nsp(roomId).addEventListener("private_chat", Object.class, (c, d, ack) -> {
            JSONObject s = m.session(c);
            JSONObject msg = Main.obj(d);
            if (s == null) return;
            for (SocketIOClient p : m.nsp(pushNsp(roomId)).getAllClients()) {
                JSONObject ps = m.session(p);
                if (ps != null && ps.getString("viewerId").equals(msg.optString("touserid"))) {
                    m.emitTo(p, "private_chat", new JSONObject(msg.toMap()).put("fromuserid", s.getString("viewerId"))
                            .put("fromusername", s.getString("viewerName")).put("fromuserrole", s.getString("role"))
                            .put("fromuseravatar", "").put("tousername", ps.getString("viewerName"))
                            .put("time", msg.optString("time", LiveApi.clock())).toString());
                }
            }
        });
    }
}
