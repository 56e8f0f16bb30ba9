package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Flexible replay side of the stand-in live service (the host the flexible replay names,
 * view.live-host.example): login to a recorded replay, its play URL and its history (chat, Q&A,
 * page changes, animations, draws), computed from the seed's "replays" and the room they belong to.
 * The replay socket is the replay part's "/replay" namespace, which accepts these sessions (kind "replay").
 *
 * <pre>
 * GET /api/callback/login?userid&amp;roomid&amp;liveid&amp;recordid&amp;viewername&amp;viewertoken
 *     -> {success, msg, datas: {sessionId, template, live {encryptRecordvideoId, startTime, endTime},
 *        encryptRecordId, room {id, name, desc, playPass, encryptId, settings...}, pusherNode {primary}}}
 *     The replay is the seed replay of the room with that recordid (or, without one, that liveid).
 *     encryptRecordId is the replay's id, encryptRecordvideoId its media name.
 * GET /api/vod/v2/play/mobilesdk?userid&amp;recordid(encrypted)&amp;videoid&amp;rnd
 *     -> {isValid: "true", video: [{playurl, secureplayurl[, pcmtoken]}]} or {isValid: "false", errorMsg}
 *     The URLs are the record's media as the replay part serves it; a "drm" record's is encrypted and
 *     its pcmtoken (made by the replay part) comes with it (played through the SDK's local DRM proxy).
 * GET /api/view/callback/info?userid&amp;roomid&amp;recordid(plain)
 *     -> {success, datas: {meta: {chatLog, question, answer, pageChange, animation, draw}}} (times in s)
 * </pre>
 */
public class FlexibleApi implements Main.Part {

    static final String HOST = "view.live-host.example";
    static final SecureRandom RANDOM = new SecureRandom();
    Main m;

    @Override
    public void register(Main m) {
        this.m = m;
        m.route(HOST + "/api/callback/login", this::login);
        m.route(HOST + "/api/vod/v2/play/mobilesdk", this::play);
        m.route(HOST + "/api/view/callback/info", this::history);
    }

    static ReplayApi replayApi() {
        for (Main.Part p : Main.PARTS) {
            if (p instanceof ReplayApi) return (ReplayApi) p;
        }
        throw new IllegalStateException("no replay part");
    }

    static JSONObject fail(String msg) {
        return new JSONObject().put("success", false).put("msg", msg);
    }

    /** The seed replay whose key field equals value (and, when roomId is given, of that room). */
    JSONObject replay(String key, String value, String roomId) {
        for (Object o : m.seed.getJSONArray("replays")) {
            JSONObject rep = (JSONObject) o;
            if (value != null && !value.isEmpty() && value.equals(rep.optString(key))
                    && (roomId == null || roomId.equals(rep.getString("roomId")))) {
                return rep;
            }
        }
        return null;
    }

    /** The room of a replay, if the account (userid) owns it. */
    JSONObject ownedRoom(JSONObject rep, String userId) {
        JSONObject room = rep == null ? null : m.rooms.get(rep.getString("roomId"));
        return room != null && room.getString("userId").equals(userId) ? room : null;
    }

    synchronized Main.Resp login(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        if (room == null) return Main.Resp.json(fail("直播间不存在"));
        if (!room.getString("userId").equals(r.q("userid"))) return Main.Resp.json(fail("用户不存在"));
        JSONObject rep = r.q("recordid", "").isEmpty() ? replay("liveId", r.q("liveid"), room.getString("id"))
                : replay("recordId", r.q("recordid"), room.getString("id"));
        if (rep == null) return Main.Resp.json(fail("回放不存在"));
        if ("password".equals(room.optString("authType")) && !room.getString("playPass").equals(r.q("viewertoken", ""))) {
            return Main.Resp.json(fail("密码错误"));
        }
        String name = r.q("viewername", "").isEmpty() ? "guest" : r.q("viewername");
        String key = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        m.sessions.put(key, new JSONObject().put("key", key).put("kind", "replay").put("roomId", room.getString("id"))
                .put("userId", r.q("userid")).put("viewerId", "V" + Integer.toHexString(name.hashCode()).toUpperCase())
                .put("viewerName", name).put("replayId", rep.getString("id")).put("loginTime", System.currentTimeMillis()));

        JSONObject roomJson = new JSONObject(room.getJSONObject("settings").toMap()).put("id", room.getString("id"))
                .put("name", room.getString("name")).put("desc", room.getString("desc")).put("playPass", "")
                .put("encryptId", room.getString("id"))
                .put("baseRecordInfo", new JSONObject().put("title", rep.optString("title")).put("description", ""));
        long start = java.sql.Timestamp.valueOf(rep.getString("startTime")).getTime();
        JSONObject live = new JSONObject().put("encryptRecordvideoId", rep.getString("media"))
                .put("startTime", rep.getString("startTime"))
                .put("endTime", LiveApi.date(start + rep.getLong("duration") * 1000));
        JSONObject datas = new JSONObject().put("sessionId", key).put("template", room.getJSONObject("template"))
                .put("live", live).put("encryptRecordId", rep.getString("id")).put("room", roomJson)
                .put("pusherNode", new JSONObject().put("primary", Main.SOCKET_HOST + ":" + Main.SOCKET_PORT));
        return Main.Resp.json(new JSONObject().put("success", true).put("msg", "登录成功").put("datas", datas));
    }

    synchronized Main.Resp play(Main.Req r) {
        JSONObject rep = replay("id", r.q("recordid"), null);
        if (ownedRoom(rep, r.q("userid")) == null || !rep.getString("media").equals(r.q("videoid"))) {
            return Main.Resp.json(new JSONObject().put("isValid", "false").put("errorMsg", "视频不存在"));
        }
        // The record's media (line 0) as the replay part serves it; a drm record's is encrypted
        // with the token that goes with it here.
        ReplayApi replays = replayApi();
        JSONObject video = new JSONObject().put("playurl", replays.mediaUrl(rep, "video", 0, false))
                .put("secureplayurl", replays.mediaUrl(rep, "video", 0, true));
        if (replays.tokens.containsKey(rep.getString("id"))) video.put("pcmtoken", replays.tokens.get(rep.getString("id")));
        return Main.Resp.json(new JSONObject().put("isValid", "true").put("video", new JSONArray().put(video)));
    }

    synchronized Main.Resp history(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        JSONObject rep = room == null ? null : replay("recordId", r.q("recordid"), room.getString("id"));
        if (ownedRoom(rep, r.q("userid")) == null) return Main.Resp.json(fail("回放不存在"));
        JSONArray chat = new JSONArray(), questions = new JSONArray(), answers = new JSONArray(),
                pages = new JSONArray(), animations = new JSONArray(), draws = new JSONArray();
        for (Object o : rep.optJSONArray("chat", new JSONArray())) {
            JSONObject c = (JSONObject) o;
            chat.put(new JSONObject().put("content", c.getString("content")).put("userName", c.getString("userName"))
                    .put("userId", c.getString("userId")).put("time", c.getInt("time")).put("userAvatar", "")
                    .put("userRole", c.optString("userRole")).put("groupId", "").put("status", "0"));
        }
        for (Object o : rep.optJSONArray("questions", new JSONArray())) {
            JSONObject q = (JSONObject) o;
            questions.put(new JSONObject().put("encryptId", q.getString("id")).put("content", q.getString("content"))
                    .put("questionUserName", q.getString("userName")).put("questionUserId", q.getString("userId"))
                    .put("time", q.getInt("time")).put("isPublish", q.optInt("isPublish", 1)).put("groupId", ""));
        }
        for (Object o : rep.optJSONArray("answers", new JSONArray())) {
            JSONObject a = (JSONObject) o;
            answers.put(new JSONObject().put("encryptId", a.getString("questionId")).put("isPrivate", a.optInt("isPrivate"))
                    .put("content", a.getString("content")).put("answerUserName", a.getString("userName"))
                    .put("answerUserId", a.getString("userId")).put("answerUserRole", a.optString("userRole"))
                    .put("time", a.getInt("time")).put("groupId", ""));
        }
        for (Object o : rep.optJSONArray("pageChanges", new JSONArray())) {
            JSONObject p = (JSONObject) o;
            JSONObject doc = m.doc(p.getString("docId"));
            pages.put(new JSONObject().put("time", p.getInt("time")).put("docName", p.getString("docName"))
                    .put("encryptDocId", p.getString("docId")).put("url", m.pageUrl(p.getString("docId"), p.getInt("pageNum")))
                    .put("pageNum", p.getInt("pageNum")).put("docTotalPage", p.getInt("docTotalPage"))
                    .put("useSDK", doc != null && doc.optInt("mode") != 0)
                    .put("width", doc == null ? 0 : doc.getInt("width")).put("height", doc == null ? 0 : doc.getInt("height")));
        }
        for (Object o : rep.optJSONArray("animations", new JSONArray())) {
            JSONObject a = (JSONObject) o;
            animations.put(new JSONObject().put("time", a.getInt("time")).put("encryptDocId", a.getString("docId"))
                    .put("pageNum", a.getInt("pageNum")).put("step", a.getInt("step")));
        }
        for (Object o : rep.optJSONArray("draws", new JSONArray())) {
            JSONObject d = (JSONObject) o;
            // The draw command as the doc view reads it: the stroke plus its doc, page and opacity.
            JSONObject data = new JSONObject(d.getJSONObject("data").toMap()).put("docid", d.getString("docId"))
                    .put("page", d.getInt("pageNum"));
            if (!data.has("alpha")) data.put("alpha", 1);
            draws.put(new JSONObject().put("time", d.getInt("time")).put("pageNum", d.getInt("pageNum"))
                    .put("data", data.toString()));
        }
        JSONObject meta = new JSONObject().put("chatLog", chat).put("question", questions).put("answer", answers)
                .put("pageChange", pages).put("animation", animations).put("draw", draws);
        return Main.Resp.json(new JSONObject().put("success", true).put("datas", new JSONObject().put("meta", meta)));
    }
}
