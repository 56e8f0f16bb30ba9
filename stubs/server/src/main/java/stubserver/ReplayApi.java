package stubserver;

import com.corundumstudio.socketio.SocketIONamespace;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Online replay side of the stand-in live service, computed from seed.replays (one entry per recorded class:
 * room, liveId, recordId, media, duration in seconds, lines (videoLines/audioLines: one kind's own count), drm,
 * chat, questions, answers, broadcasts, pageChanges, animations, draws, practices; times in seconds) and the
 * sessions it opens.
 *
 * <pre>
 * GET view.live-service.example/api/replay/login?userid&roomid&liveid&recordid&viewername&viewertoken[&groupid]
 *     (URLConstant.URL_LOGIN) -> {success, msg, datas:{encryptRecordId, sessionId, encryptRoomId, template, room,
 *     viewer{id,name,key,groupId[,marquee]}, live{encryptRecordvideoId,startTime,endTime}, pusherNode{primary,backup},
 *     drawRequestTime, fileProcess}}; unknown record, wrong account or room password -> success=false with msg.
 * GET view.live-service.example/api/replay/play?accountId&videoid&recordId(encrypted)&token(sessionId)&rnd&terminal&mp4
 *     (URLConstant.URL_GET_REPLAY_INFO) -> {success:true, data:{duration (s), pcmtoken ("" = plain),
 *     video:[{playurl, secureplayurl}] one per line, audio:[{playurl, secureplayurl}] one per line}}
 *     | {success:false, error:{message}}.  Read by ReplayUrlInfo.
 * GET cdn.live-service.example/replay/{replayId}/{video|audio}/{line}.mp4   the record's media (Range requests
 *     answered 206). A drm record's media is served encrypted: 8-byte key check block (DES/ECB of 8 zero bytes)
 *     followed by the MP4 under DES/CTR (counter = block index from 0), key = first 8 bytes of MD5(pcmtoken);
 *     the pcmtoken is made at server start and handed out only with the play info.
 * GET view.replay.example/api/vod/v2/play/mobilesdk?userid&videoid(liveId)&recordid&rnd   (URLManager)
 *     -> {isValid:"true", video:[{playurl, secureplayurl, pcmtoken, duration}]} | {isValid:"false", errorMsg}
 * GET view.liveservice.example/api/view/replay/v2/info?userid&roomid&liveid[&recordid]
 *     -> {success, datas:{meta:{broadcast, pageChange, animation}}}
 * GET view.cloud.example/api/view/replay/v2/chatqa/info?...  -> {success, datas:{meta:{chatLog, question, answer}}}
 * GET view.cloud.example|view.liveservice.example/api/view/replay/v2/draw/range?...&starttime&endtime
 *     -> {success, datas:{meta:{draw:[{id, time, pageNum, docId, data (JSON text)}]}}}, time in [starttime, endtime]
 * GET view.live-replay.example/api/view/replay/v2/draw/snapshot?userid&docid&currentpage&recordid(encrypted)
 *     -> the same shape: the page's draws
 * GET api.replay.example/api/practice/info?practiceId&sessionId -> {success, datas:"{isExist, practice}"} (text)
 * socket.io namespace /replay (query roomid, sessionid): accepted for a replay session, else disconnected.
 * Admin (plain HTTP): /admin/replay/lines?replay=ID&down=0,1  (lines whose media answers 404; empty = all up)
 *                     /admin/replay/stats -> {mobilesdk: requests, sockets: connected /replay clients, media: requests}
 * </pre>
 */
public class ReplayApi implements Main.Part {

    static final String VIEW = "view.live-service.example";
    Main m;
    /** Per replay id: pcm token of a drm record, and the lines that are down. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final Map<String, Set<Integer>> down = new ConcurrentHashMap<>();
    final AtomicInteger mobilesdkRequests = new AtomicInteger(), mediaRequests = new AtomicInteger();
    SocketIONamespace nsp;

    @Override
    public void register(Main m) {
        this.m = m;
        for (JSONObject r : replays()) {
            if (r.optBoolean("drm")) tokens.put(r.getString("id"), Long.toHexString(LiveApi.RANDOM.nextLong()));
        }
        m.route(VIEW + "/api/replay/login", this::login);
        m.route(VIEW + "/api/replay/play", this::play);
        m.route(Main.CDN_HOST + "/replay/*", this::media);
        m.route("view.replay.example/api/vod/v2/play/mobilesdk", this::mobilesdk);
        m.route("view.liveservice.example/api/view/replay/v2/info", this::info);
        m.route("view.cloud.example/api/view/replay/v2/chatqa/info", this::chatqa);
        m.route("view.cloud.example/api/view/replay/v2/draw/range", this::drawRange);
        m.route("view.liveservice.example/api/view/replay/v2/draw/range", this::drawRange);
        m.route("view.live-replay.example/api/view/replay/v2/draw/snapshot", this::snapshot);
        m.route("api.replay.example/api/practice/info", this::practice);
        m.route("/admin/replay/lines", this::lines);
        m.route("/admin/replay/stats", r -> Main.Resp.json(new JSONObject().put("mobilesdk", mobilesdkRequests.get())
                .put("sockets", nsp.getAllClients().size()).put("media", mediaRequests.get())));
        nsp = m.nsp("replay");
        nsp.addConnectListener(c -> {
            JSONObject s = m.session(c);
            if (s == null || !"replay".equals(s.optString("kind"))) {
                System.out.println("socket /replay: unknown session, disconnecting");
                c.disconnect();
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    Iterable<JSONObject> replays() {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (Object o : m.seed.optJSONArray("replays", new JSONArray())) out.add((JSONObject) o);
        return out;
    }

    static String hash(String prefix, String s) {
        return prefix + Integer.toHexString(s.hashCode()).toUpperCase();
    }

    static String encryptRecordId(JSONObject r) {
        return hash("ER", r.getString("id"));
    }

    static String videoId(JSONObject r) {
        return hash("EV", r.getString("id"));
    }

    /** The replay named by a room and a record id (or, without one, a live id). */
    JSONObject replay(String roomId, String liveId, String recordId) {
        for (JSONObject r : replays()) {
            if (!r.getString("roomId").equals(roomId)) continue;
            if (recordId != null && !recordId.isEmpty() ? r.getString("recordId").equals(recordId)
                    : liveId != null && r.getString("liveId").equals(liveId)) return r;
        }
        return null;
    }

    JSONObject replay(Main.Req r) {
        return replay(r.q("roomid"), r.q("liveid"), r.q("recordid"));
    }

    JSONObject replayBy(String key, String value) {
        for (JSONObject r : replays()) {
            if (value != null && value.equals(key.equals("encrypt") ? encryptRecordId(r) : r.getString(key))) return r;
        }
        return null;
    }

    static Main.Resp meta(JSONObject meta) {
        return Main.Resp.json(LiveApi.ok(new JSONObject().put("meta", meta)));
    }

    JSONObject publisher(String roomId) {
        for (Object o : m.seed.getJSONArray("publishers")) {
            if (((JSONObject) o).getString("roomId").equals(roomId)) return (JSONObject) o;
        }
        return new JSONObject().put("id", "").put("name", "").put("role", "publisher");
    }

    // ---------------------------------------------------------------- login, play, media

    synchronized Main.Resp login(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        JSONObject rep = replay(r);
        if (room == null || rep == null) return Main.Resp.json(LiveApi.fail("回放不存在"));
        if (!room.getString("userId").equals(r.q("userid"))) return Main.Resp.json(LiveApi.fail("用户不存在"));
        if ("password".equals(room.optString("authType")) && !room.getString("playPass").equals(r.q("viewertoken", ""))) {
            return Main.Resp.json(LiveApi.fail("密码错误"));
        }
        String name = r.q("viewername", "").isEmpty() ? "guest" : r.q("viewername");
        JSONObject seeded = LiveApi.instance.seededViewer(name);
        String viewerId = seeded != null ? seeded.getString("id")
                : "V" + Integer.toHexString((room.getString("id") + "/" + name).hashCode()).toUpperCase();
        String groupId = r.q("groupid", seeded == null ? "" : seeded.optString("groupId"));
        String key = Long.toHexString(LiveApi.RANDOM.nextLong()) + Long.toHexString(LiveApi.RANDOM.nextLong());
        m.sessions.put(key, new JSONObject().put("key", key).put("kind", "replay").put("role", "student")
                .put("roomId", room.getString("id")).put("userId", r.q("userid")).put("viewerId", viewerId)
                .put("viewerName", name).put("groupId", groupId).put("replayId", rep.getString("id"))
                .put("loginTime", System.currentTimeMillis()));

        JSONObject roomJson = new JSONObject(room.getJSONObject("settings").toMap()).put("id", room.getString("id"))
                .put("name", room.getString("name")).put("desc", room.getString("desc")).put("playPass", "");
        JSONObject viewer = new JSONObject().put("id", viewerId).put("name", name).put("key", key).put("groupId", groupId);
        if (seeded != null && seeded.has("marquee")) viewer.put("marquee", seeded.getJSONObject("marquee").toString());
        long startMs = parseDate(rep.getString("startTime"));
        JSONObject datas = new JSONObject().put("encryptRecordId", encryptRecordId(rep)).put("sessionId", key)
                .put("encryptRoomId", room.getString("id")).put("template", room.getJSONObject("template"))
                .put("room", roomJson).put("viewer", viewer)
                .put("live", new JSONObject().put("encryptRecordvideoId", videoId(rep)).put("startTime", rep.getString("startTime"))
                        .put("endTime", LiveApi.date(startMs + rep.getInt("duration") * 1000L)))
                .put("pusherNode", new JSONObject().put("primary", Main.SOCKET_HOST + ":" + Main.SOCKET_PORT)
                        .put("backup", Main.SOCKET_HOST + ":" + Main.SOCKET_PORT))
                .put("drawRequestTime", rep.optInt("drawRequestTime", 1))
                .put("fileProcess", room.optString("fileProcess", "0"));
        return Main.Resp.json(new JSONObject().put("success", true).put("msg", "登录成功").put("datas", datas));
    }

    static long parseDate(String s) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    String mediaUrl(JSONObject rep, String kind, int line, boolean https) {
        return (https ? "https://" : "http://") + Main.CDN_HOST + "/replay/" + rep.getString("id") + "/" + kind + "/" + line + ".mp4";
    }

    JSONArray lineUrls(JSONObject rep, String kind) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rep.optInt(kind + "Lines", rep.optInt("lines", 1)); i++) {
            out.put(new JSONObject().put("playurl", mediaUrl(rep, kind, i, false)).put("secureplayurl", mediaUrl(rep, kind, i, true)));
        }
        return out;
    }

    Main.Resp play(Main.Req r) {
        JSONObject s = m.sessions.get(r.q("token", ""));
        JSONObject rep = replayBy("encrypt", r.q("recordId"));
        String error = s == null ? "会话已失效" : rep == null || !rep.getString("id").equals(s.optString("replayId")) ? "回放不存在"
                : !videoId(rep).equals(r.q("videoid")) ? "视频不存在" : null;
        if (error != null) {
            return Main.Resp.json(new JSONObject().put("success", false).put("error", new JSONObject().put("message", error)));
        }
        JSONObject data = new JSONObject().put("duration", rep.getInt("duration"))
                .put("pcmtoken", tokens.getOrDefault(rep.getString("id"), ""))
                .put("video", lineUrls(rep, "video")).put("audio", lineUrls(rep, "audio"));
        return Main.Resp.json(new JSONObject().put("success", true).put("data", data));
    }

    /** GET /replay/{id}/{video|audio}/{line}.mp4, with Range support; drm records encrypted. */
    Main.Resp media(Main.Req r) throws Exception {
        mediaRequests.incrementAndGet();
        String[] p = r.path.split("/");
        JSONObject rep = p.length == 5 ? replayBy("id", p[2]) : null;
        if (rep == null) return null;
        int line = Integer.parseInt(p[4].replace(".mp4", ""));
        if (line >= rep.optInt("lines", 1) || down.getOrDefault(rep.getString("id"), Set.of()).contains(line)) return null;
        JSONObject media = m.seed.getJSONObject("media").getJSONObject(rep.getString("media"));
        byte[] body = Main.mp4(media.getLong("duration"), media.getInt("width"), media.getInt("height"));
        String token = tokens.get(rep.getString("id"));
        if (token != null) body = encrypt(token, body);
        String range = r.header("Range");
        if (range == null || !range.startsWith("bytes=")) return Main.Resp.bytes("video/mp4", body).header("Accept-Ranges", "bytes");
        String[] se = range.substring(6).split("-", -1);
        long from = Long.parseLong(se[0]);
        long to = se[1].isEmpty() ? body.length - 1 : Math.min(Long.parseLong(se[1]), body.length - 1);
        if (from >= body.length || from > to) {
            return Main.Resp.status(416, "range not satisfiable").header("Content-Range", "bytes */" + body.length);
        }
        Main.Resp resp = Main.Resp.bytes("video/mp4", java.util.Arrays.copyOfRange(body, (int) from, (int) to + 1))
                .header("Accept-Ranges", "bytes").header("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        resp.status = 206;
        return resp;
    }

    /** The drm format: DES/ECB key check block of 8 zero bytes, then the media under DES/CTR from counter 0. */
    static byte[] encrypt(String token, byte[] plain) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(token.getBytes());
        SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(md5));
        Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, key);
        Cipher ctr = Cipher.getInstance("DES/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        return Main.cat(ecb.doFinal(new byte[8]), ctr.doFinal(plain));
    }

    Main.Resp lines(Main.Req r) {
        Set<Integer> set = new HashSet<>();
        for (String s : r.q("down", "").split(",")) {
            if (!s.trim().isEmpty()) set.add(Integer.parseInt(s.trim()));
        }
        down.put(r.q("replay", ""), set);
        return Main.Resp.json(new JSONObject().put("replay", r.q("replay", "")).put("down", new JSONArray(set)));
    }

    /** URLManager's play info: the record by account, live id and record id. */
    Main.Resp mobilesdk(Main.Req r) {
        mobilesdkRequests.incrementAndGet();
        JSONObject rep = null;
        for (JSONObject x : replays()) {
            JSONObject room = m.rooms.get(x.getString("roomId"));
            if (x.getString("liveId").equals(r.q("videoid")) && room != null && room.getString("userId").equals(r.q("userid"))
                    && (r.q("recordid", "").isEmpty() || x.getString("recordId").equals(r.q("recordid")))) rep = x;
        }
        if (rep == null) return Main.Resp.json(new JSONObject().put("isValid", "false").put("errorMsg", "回放不存在"));
        JSONObject v = new JSONObject().put("playurl", mediaUrl(rep, "video", 0, false)).put("secureplayurl", mediaUrl(rep, "video", 0, true))
                .put("pcmtoken", tokens.getOrDefault(rep.getString("id"), "")).put("duration", String.valueOf(rep.getInt("duration")));
        return Main.Resp.json(new JSONObject().put("isValid", "true").put("video", new JSONArray().put(v)));
    }

    // ---------------------------------------------------------------- replay data

    Main.Resp info(Main.Req r) {
        JSONObject rep = replay(r);
        if (rep == null) return Main.Resp.json(LiveApi.fail("回放不存在"));
        JSONObject pub = publisher(rep.getString("roomId"));
        JSONArray broadcast = new JSONArray(), pages = new JSONArray(), animation = new JSONArray();
        for (Object o : rep.optJSONArray("broadcasts", new JSONArray())) {
            JSONObject b = (JSONObject) o;
            broadcast.put(new JSONObject().put("content", b.getString("content")).put("time", b.getInt("time"))
                    .put("publisherId", pub.getString("id")).put("publisherName", pub.getString("name")).put("publisherRole", pub.optString("role")));
        }
        for (Object o : rep.optJSONArray("pageChanges", new JSONArray())) {
            JSONObject pc = (JSONObject) o;
            JSONObject doc = m.doc(pc.getString("docId"));
            JSONObject page = doc.getJSONArray("pages").getJSONObject(pc.getInt("pageNum"));
            pages.put(new JSONObject().put("time", pc.getInt("time")).put("docName", doc.getString("docName"))
                    .put("encryptDocId", doc.getString("docId")).put("url", m.pageUrl(doc.getString("docId"), pc.getInt("pageNum")))
                    .put("pageNum", pc.getInt("pageNum")).put("useSDK", false).put("docTotalPage", doc.getJSONArray("pages").length())
                    .put("width", doc.getInt("width")).put("height", doc.getInt("height")).put("mode", doc.optInt("mode"))
                    .put("pageTitle", page.optString("title")));
        }
        for (Object o : rep.optJSONArray("animations", new JSONArray())) {
            JSONObject a = (JSONObject) o;
            animation.put(new JSONObject().put("time", a.getInt("time")).put("encryptDocId", a.getString("docId"))
                    .put("pageNum", a.getInt("pageNum")).put("step", a.getInt("step")));
        }
        return meta(new JSONObject().put("broadcast", broadcast).put("pageChange", pages).put("animation", animation));
    }

    Main.Resp chatqa(Main.Req r) {
        JSONObject rep = replay(r);
        if (rep == null) return Main.Resp.json(LiveApi.fail("回放不存在"));
        JSONArray chat = new JSONArray(), question = new JSONArray(), answer = new JSONArray();
        for (Object o : rep.optJSONArray("chat", new JSONArray())) {
            JSONObject c = (JSONObject) o;
            chat.put(new JSONObject().put("content", c.getString("content")).put("userName", c.getString("userName"))
                    .put("userId", c.getString("userId")).put("time", c.getInt("time")).put("userAvatar", "")
                    .put("userRole", c.optString("userRole")).put("groupId", "").put("userCustomMark", "").put("status", "0"));
        }
        for (Object o : rep.optJSONArray("questions", new JSONArray())) {
            JSONObject q = (JSONObject) o;
            question.put(new JSONObject().put("content", q.getString("content")).put("questionUserName", q.getString("userName"))
                    .put("questionUserId", q.getString("userId")).put("time", q.getInt("time")).put("encryptId", q.getString("id"))
                    .put("questionUserAvatar", "").put("isPublish", q.optInt("isPublish", 1)).put("groupId", ""));
        }
        for (Object o : rep.optJSONArray("answers", new JSONArray())) {
            JSONObject a = (JSONObject) o;
            answer.put(new JSONObject().put("isPrivate", a.optInt("isPrivate")).put("encryptId", a.getString("questionId"))
                    .put("content", a.getString("content")).put("answerUserName", a.getString("userName"))
                    .put("answerUserId", a.getString("userId")).put("time", a.getInt("time")).put("answerUserAvatar", "")
                    .put("answerUserRole", a.optString("userRole")).put("groupId", ""));
        }
        return meta(new JSONObject().put("chatLog", chat).put("question", question).put("answer", answer));
    }

    /** A seeded draw as a draw record: data is the draw command text with docid/page/alpha filled in. */
    static JSONObject drawRecord(JSONObject d, int index) {
        JSONObject data = new JSONObject(d.getJSONObject("data").toMap()).put("docid", d.getString("docId"))
                .put("page", d.getInt("pageNum")).put("drawid", "D" + index);
        if (!data.has("alpha")) data.put("alpha", 1.0);
        return new JSONObject().put("id", index + 1).put("time", d.getInt("time")).put("pageNum", d.getInt("pageNum"))
                .put("docId", d.getString("docId")).put("data", data.toString());
    }

    Main.Resp drawRange(Main.Req r) {
        JSONObject rep = replay(r);
        if (rep == null) return Main.Resp.json(LiveApi.fail("回放不存在"));
        int from = Integer.parseInt(r.q("starttime", "0"));
        int to = Integer.parseInt(r.q("endtime", String.valueOf(Integer.MAX_VALUE)));
        JSONArray draws = rep.optJSONArray("draws", new JSONArray()), out = new JSONArray();
        for (int i = 0; i < draws.length(); i++) {
            int t = draws.getJSONObject(i).getInt("time");
            if (t >= from && t <= to) out.put(drawRecord(draws.getJSONObject(i), i));
        }
        return meta(new JSONObject().put("draw", out));
    }

    Main.Resp snapshot(Main.Req r) {
        JSONObject rep = replayBy("encrypt", r.q("recordid"));
        if (rep == null) return Main.Resp.json(LiveApi.fail("回放不存在"));
        JSONArray draws = rep.optJSONArray("draws", new JSONArray()), out = new JSONArray();
        for (int i = 0; i < draws.length(); i++) {
            JSONObject d = draws.getJSONObject(i);
            if (d.getString("docId").equals(r.q("docid")) && String.valueOf(d.getInt("pageNum")).equals(r.q("currentpage"))) {
                out.put(drawRecord(d, i));
            }
        }
        return meta(new JSONObject().put("draw", out));
    }

    /** A practice asked in the recorded class (seed replay.practices naming the room's practices); ended, unanswered. */
    Main.Resp practice(Main.Req r) {
        JSONObject s = m.sessions.get(r.q("sessionId", r.cookies.getOrDefault("sessionId", "")));
        if (s == null || !"replay".equals(s.optString("kind"))) return LiveApi.sdkFail(401, "会话已失效");
        JSONObject rep = replayBy("id", s.getString("replayId"));
        JSONObject asked = LiveApi.instance.find(rep.optJSONArray("practices", new JSONArray()), "id", r.q("practiceId"));
        JSONObject p = asked == null ? null
                : LiveApi.instance.find(m.rooms.get(rep.getString("roomId")).getJSONArray("practices"), "id", r.q("practiceId"));
        if (p == null) return LiveApi.sdkOk(new JSONObject().put("isExist", 0));
        JSONArray options = new JSONArray();
        for (Object oo : p.getJSONArray("options")) {
            options.put(new JSONObject().put("id", ((JSONObject) oo).getString("id")).put("index", ((JSONObject) oo).getInt("index")));
        }
        long startMs = parseDate(rep.getString("startTime"));
        JSONObject practice = new JSONObject().put("id", p.getString("id")).put("type", p.getInt("type")).put("status", 3)
                .put("publishTime", LiveApi.date(startMs + asked.getInt("time") * 1000L)).put("isAnswered", false)
                .put("isExist", 1).put("options", options);
        return LiveApi.sdkOk(new JSONObject().put("isExist", 1).put("practice", practice));
    }
}
