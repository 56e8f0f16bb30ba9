/*
 * Serves the viewer side of a live room over HTTP and socket.io from the seed and per-room JSON
 * state. register must run first: it stores the Main, sets the static instance that of() returns,
 * routes each endpoint and adds emitted as an emit hook. It also gives each room already in
 * m.rooms a fresh "runtime" object and its own namespace. login creates the session that the later
 * HTTP calls and socket events look up. Admin methods (setLiveStatus and the punch, questionnaire
 * and practice actions) and operator events passing through emitted change that runtime and the
 * room's history, which the viewer handlers then read. Handlers and admin methods are synchronized
 * on the instance, and socket listeners lock it around runtime edits.
 */
package stubserver;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Live viewer side of the stand-in live service: room login, play URLs and the stream itself, history, room
 * docs, played time, sign-in (punch), questionnaire, practice, reports, the doc player page, and one socket.io
 * namespace per room ("/" + room id) relaying and answering the viewer's events. Everything is computed from
 * the seed (seed.json), the request and the state kept in each room's "runtime" object.
 *
 * URL constants the SDK side must use for this server (missing from the code, chosen here):
 *   URLConstant.PUNCH_URL           = "https://view.live-service.example/api/punch/status"
 *   URLConstant.PUNCH_COMMIT_URL    = "https://view.live-service.example/api/punch/commit"
 *   URLConstant.BASE_DP_URL         = "https://dp.live-service.example/dp/index.html?displayMode="
 *   URLConstant.URL_LOGIN           = "https://view.live-service.example/api/replay/login"     (replay part)
 *   URLConstant.URL_GET_REPLAY_INFO = "https://view.live-service.example/api/replay/play"      (replay part)
 *   reports (ReportHelper ...)      = "https://report.live-service.example/api/report[/...]"  (any query/body; stored)
 *   log upload                      = "https://log.live-service.example/api/log/..."           (log part)
 * Hosts handed out: socket.io "socket.live-service.example:8443" (login pusherNode), stream and page images
 * on "cdn.live-service.example" (http and https), play URLs http(s)://cdn.live-service.example/live/STREAM[SUFFIX].flv.
 *
 * Questionnaire answers (the app's JSON, parameter "answers") are a JSON array of entries {subjectId,
 * selectedOptionId | selectedOptionIds (comma list) | answerContent}. Practice options ("options=A,B") may be
 * option ids, letters (A = index 0) or indexes.
 */
public class LiveApi implements Main.Part {

    static LiveApi instance;
    static final SecureRandom RANDOM = new SecureRandom();
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor();
    static final String VIEW = "view.live-service.example", ZEUS = "zeus.live-service.example",
            SDK = "sdk-service.example";
    Main m;

    static LiveApi of(Main m) {
        return instance;
    }

    @Override
    public void register(Main m) {
        this.m = m;
        instance = this;
        m.route(VIEW + "/api/room/login", this::login);
        m.route(ZEUS + "/api/rtmp/play", this::play);
        m.route(VIEW + "/api/view/info", this::history);
        m.route(VIEW + "/api/room/docs", this::docs);
        m.route(ZEUS + "/api/live/time", this::liveTime);
        m.route(VIEW + "/api/punch/status", this::punchStatus);
        m.route(VIEW + "/api/punch/commit", this::punchCommit);
        m.route(SDK + "/api/questionnaire/info", this::questionnaireInfo);
        m.route(SDK + "/api/questionnaire/statis/info", this::questionnaireStatis);
        m.route(SDK + "/api/questionnaire/submit", this::questionnaireSubmit);
        m.route(SDK + "/api/practice/info", this::practiceInfo);
        m.route(SDK + "/api/practice/submit", this::practiceSubmit);
        m.route(SDK + "/api/practice/statis", this::practiceStatis);
        m.route(SDK + "/api/practice/ranking", this::practiceRanking);
        m.route("report.live-service.example/api/report*", this::report);
        m.route("dp.live-service.example/dp/*", r -> Main.Resp.text("<!DOCTYPE html><html><head><title>doc player</title>"
                + "</head><body data-display-mode=\"" + r.q("displayMode", "") + "\"></body></html>").type("text/html; charset=utf-8"));
        m.route(Main.CDN_HOST + "/live/*", this::stream);
        m.emitHooks.add(this::emitted);
        for (JSONObject room : m.rooms.values()) {
            room.put("runtime", new JSONObject().put("questionnaires", new JSONObject()).put("practices", new JSONObject())
                    .put("signed", new JSONObject()).put("speakRequests", new JSONArray()).put("speaking", new JSONArray())
                    .put("silenced", new JSONArray()).put("allowChat", true).put("allowQuestion", true).put("baseUserCount", 0));
            if (!room.has("history")) room.put("history", new JSONObject());
            registerSocket(room.getString("id"));
        }
    }

    // ---------------------------------------------------------------- helpers

    static String id(String prefix) {
        return prefix + Long.toHexString(System.currentTimeMillis()).toUpperCase() + Integer.toHexString(RANDOM.nextInt(0x10000)).toUpperCase();
    }

    static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    static String clock() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    static JSONObject ok(Object datas) {
        return new JSONObject().put("success", true).put("msg", "").put("datas", datas);
    }

    static JSONObject fail(String msg) {
        return new JSONObject().put("success", false).put("msg", msg);
    }

    /** Answer of the sdk-service calls: "datas" is sent as JSON text, which the SDK reads with getString. */
    static Main.Resp sdkOk(JSONObject datas) {
        return Main.Resp.json(new JSONObject().put("success", true).put("msg", "").put("datas", datas.toString()));
    }

    static Main.Resp sdkFail(int code, String msg) {
        return Main.Resp.json(new JSONObject().put("success", false).put("errorCode", code).put("msg", msg));
    }

    JSONObject rt(JSONObject room) {
        return room.getJSONObject("runtime");
    }

    JSONObject roomOf(JSONObject session) {
        return session == null ? null : m.rooms.get(session.getString("roomId"));
    }

    /** Session of a viewer: key from the query (sessionId/key) or from the cookie (sessionId/sessionid). */
    JSONObject session(Main.Req r) {
        for (String k : new String[]{r.q("sessionId"), r.q("sessionid"), r.q("key"), r.cookies.get("sessionId"), r.cookies.get("sessionid")}) {
            if (k != null && m.sessions.containsKey(k)) return m.sessions.get(k);
        }
        return null;
    }

    boolean isLive(JSONObject room) {
        return room.getJSONObject("live").getInt("status") == 0;
    }

    /** Seconds since the live started (0 when not live). */
    int liveSeconds(JSONObject room) {
        long start = room.getJSONObject("live").optLong("startMs", 0);
        return isLive(room) && start > 0 ? (int) ((System.currentTimeMillis() - start) / 1000) : 0;
    }

    JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (value != null && value.equals(list.getJSONObject(i).optString(key))) return list.getJSONObject(i);
        }
        return null;
    }

    JSONObject seededViewer(String name) {
        return find(m.seed.getJSONArray("viewers"), "name", name);
    }

    JSONArray history(JSONObject room, String kind) {
        JSONObject h = room.getJSONObject("history");
        if (!h.has(kind)) h.put(kind, new JSONArray());
        return h.getJSONArray(kind);
    }

    static String percent(int count, int total) {
        return total == 0 ? "0%" : Math.round(count * 100.0 / total) + "%";
    }

    // ---------------------------------------------------------------- HTTP: login, play, history, docs, time

    /** GET /api/room/login: checks the room, the account (userid) and the room password; opens a session. */
    synchronized Main.Resp login(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        if (room == null) return Main.Resp.json(fail("直播间不存在"));
        if (!room.getString("userId").equals(r.q("userid"))) return Main.Resp.json(fail("用户不存在"));
        if ("password".equals(room.optString("authType")) && !room.getString("playPass").equals(r.q("viewertoken", ""))) {
            return Main.Resp.json(fail("密码错误"));
        }
        String name = r.q("viewername", "").isEmpty() ? "guest" : r.q("viewername");
        JSONObject seeded = seededViewer(name);
        String viewerId = seeded != null ? seeded.getString("id")
                : "V" + Integer.toHexString((room.getString("id") + "/" + name).hashCode()).toUpperCase();
        String groupId = r.q("groupid", seeded == null ? "" : seeded.optString("groupId"));
        String key = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        m.sessions.put(key, new JSONObject().put("key", key).put("kind", "viewer").put("role", "student")
                .put("roomId", room.getString("id")).put("userId", r.q("userid")).put("viewerId", viewerId)
                .put("viewerName", name).put("groupId", groupId).put("customInfo", r.q("viewercustominfo", ""))
                .put("loginTime", System.currentTimeMillis()));

        JSONObject roomJson = new JSONObject(room.getJSONObject("settings").toMap()).put("id", room.getString("id"))
                .put("name", room.getString("name")).put("desc", room.getString("desc")).put("playPass", "");
        JSONObject viewer = new JSONObject().put("id", viewerId).put("name", name).put("key", key).put("groupId", groupId);
        if (seeded != null && seeded.has("marquee")) viewer.put("marquee", seeded.getJSONObject("marquee").toString());
        JSONObject datas = new JSONObject().put("room", roomJson).put("template", room.getJSONObject("template"))
                .put("fileProcess", room.optString("fileProcess", "0")).put("viewer", viewer)
                .put("pusherNode", new JSONObject().put("primary", Main.SOCKET_HOST + ":" + Main.SOCKET_PORT)
                        .put("backup", Main.SOCKET_HOST + ":" + Main.SOCKET_PORT))
                .put("pusher", new JSONObject().put("nsp", room.getString("id")));
        if (room.has("publishInfo")) datas.put("publishInfo", room.getJSONObject("publishInfo"));
        if (room.has("announcement")) datas.put("announcement", room.getString("announcement"));
        if (isLive(room)) {
            datas.put("live", new JSONObject().put("liveStartTime", room.getJSONObject("live").getString("liveStartTime"))
                    .put("liveDuration", liveSeconds(room)));
        }
        return Main.Resp.json(new JSONObject().put("success", true).put("msg", "登录成功").put("datas", datas));
    }

    /** GET /api/rtmp/play: live status and play hosts from the room's live state. */
    synchronized Main.Resp play(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        if (room == null || !room.getString("userId").equals(r.q("userid"))) {
            return Main.Resp.json(new JSONObject().put("result", "FAIL").put("msg", "room not found"));
        }
        JSONObject live = room.getJSONObject("live");
        boolean secure = "1".equals(r.q("lowlatency"));
        String stream = live.getString("stream");
        JSONArray quality = new JSONArray().put(new JSONObject().put("app", "live").put("desc", "原画").put("suffix", ""));
        JSONObject answer = new JSONObject().put("status", live.getInt("status")).put("liveId", live.optString("liveId"))
                .put("stream", stream).put("host", new JSONArray().put(Main.CDN_HOST))
                .put("secureHosts", secure ? new JSONArray().put(Main.CDN_HOST) : new JSONArray())
                .put("audioStream", new JSONArray().put((secure ? "https://" : "http://") + Main.CDN_HOST + "/live/" + stream + "_audio.flv"))
                .put("quality", quality);
        if (room.getJSONObject("settings").optInt("multiQuality") == 1) {
            answer.put("multiQuality", new JSONArray().put(quality.get(0))
                    .put(new JSONObject().put("app", "live").put("desc", "标清").put("suffix", "_sd")));
        }
        return Main.Resp.json(new JSONObject().put("result", "OK").put("upid", id("UP")).put("live", answer));
    }

    /** GET http(s)://cdn.live-service.example/live/STREAM[_sd|_audio].flv: the room's stream while it is live. */
    synchronized Main.Resp stream(Main.Req r) {
        String file = r.path.substring("/live/".length());
        for (JSONObject room : m.rooms.values()) {
            JSONObject live = room.getJSONObject("live");
            String stream = live.getString("stream");
            if (file.startsWith(stream) && file.endsWith(".flv")
                    && file.substring(stream.length(), file.length() - 4).matches("|_sd|_audio")) {
                if (!isLive(room)) return Main.Resp.status(404, "stream not live");
                JSONObject media = m.seed.getJSONObject("media").getJSONObject(live.getString("media"));
                Main.Resp resp = Main.Resp.bytes("video/x-flv", Main.flv(media.getInt("width"), media.getInt("height")));
                resp.streamWhile = () -> isLive(room);
                return resp;
            }
        }
        return null;
    }

    /** GET /api/view/info: the room's history (only while live), checked against the session key. */
    synchronized Main.Resp history(Main.Req r) {
        JSONObject s = m.sessions.get(r.q("key", ""));
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        if (s == null || room == null || !room.getString("id").equals(s.getString("roomId"))) {
            return Main.Resp.json(fail("会话已失效"));
        }
        JSONObject meta = new JSONObject().put("isPublishing", isLive(room) ? "1" : "0");
        if (isLive(room)) {
            for (String kind : new String[]{"broadcast", "question", "answer", "chatLog", "animation", "draw"}) {
                meta.put(kind, history(room, kind));
            }
            JSONArray pages = new JSONArray();
            for (Object o : history(room, "pageChange")) {
                JSONObject p = new JSONObject(((JSONObject) o).toMap());
                p.put("url", m.pageUrl(p.getString("encryptDocId"), p.getInt("pageNum")));
                pages.put(p);
            }
            meta.put("pageChange", pages);
        }
        return Main.Resp.json(ok(new JSONObject().put("meta", meta)));
    }

    /** GET /api/room/docs: the room's documents with their page image URLs. */
    synchronized Main.Resp docs(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        if (room == null || !room.getString("userId").equals(r.q("userid"))) return Main.Resp.json(fail("直播间不存在"));
        JSONArray docs = new JSONArray();
        for (Object o : room.getJSONArray("docs")) {
            JSONObject d = (JSONObject) o;
            JSONArray pages = new JSONArray();
            for (int i = 0; i < d.getJSONArray("pages").length(); i++) {
                pages.put(new JSONObject().put("pageIndex", i).put("title", d.getJSONArray("pages").getJSONObject(i).optString("title"))
                        .put("src", m.pageUrl(d.getString("docId"), i)));
            }
            docs.put(new JSONObject().put("docId", d.getString("docId")).put("docName", d.getString("docName"))
                    .put("mode", d.getInt("mode")).put("docTotalPage", pages.length())
                    .put("iconSrc", m.pageUrl(d.getString("docId"), 0)).put("pages", pages));
        }
        return Main.Resp.json(ok(new JSONObject().put("docs", docs)));
    }

    /** GET /api/live/time?roomid=: seconds since the live started. */
    synchronized Main.Resp liveTime(Main.Req r) {
        JSONObject room = m.rooms.get(r.q("roomid", ""));
        if (room == null || !isLive(room)) return Main.Resp.json(new JSONObject().put("result", "FAIL").put("msg", "not live"));
        return Main.Resp.json(new JSONObject().put("result", "OK").put("time", liveSeconds(room)));
    }

    /** /api/report...: stores the report (query, form or JSON body). */
    Main.Resp report(Main.Req r) {
        JSONObject params = new JSONObject(r.query);
        String tail = r.path.substring(r.path.indexOf("/api/report") + "/api/report".length()).replaceFirst("^/", "");
        m.reports.add(new JSONObject().put("host", r.host).put("path", r.path)
                .put("type", params.optString("type", tail)).put("params", params)
                .put("body", Main.parse(r.bodyText())).put("time", System.currentTimeMillis()));
        return Main.Resp.json(new JSONObject().put("success", true).put("result", "OK"));
    }

    // ---------------------------------------------------------------- live state (admin)

    /** Sets the room's live status: 0 playing (new liveId, start time, publish_stream), 1 not started, 2 ended (end_stream). */
    synchronized JSONObject setLiveStatus(String roomId, int status) {
        JSONObject room = m.rooms.get(roomId);
        JSONObject live = room.getJSONObject("live");
        int before = live.getInt("status");
        live.put("status", status);
        if (status == 0 && before != 0) {
            long now = System.currentTimeMillis();
            live.put("liveId", id("LIVE")).put("startMs", now).put("liveStartTime", date(now));
            m.emit(roomId, "publish_stream", new JSONObject().put("liveId", live.getString("liveId")));
        } else if (status != 0 && before == 0) {
            live.put("endMs", System.currentTimeMillis());
            m.emit(roomId, "end_stream", new JSONObject().put("value", new JSONObject().put("endNormal", status == 2)).toString());
        }
        return live;
    }

    // ---------------------------------------------------------------- sign-in (punch)

    synchronized JSONObject punchAction(String roomId, String id, String action) {
        JSONObject room = m.rooms.get(roomId);
        JSONObject punch = find(room.getJSONArray("punches"), "id", id);
        if (punch == null) return null;
        JSONObject rt = rt(room);
        long now = System.currentTimeMillis();
        if ("stop".equals(action)) {
            JSONObject cur = rt.optJSONObject("punch");
            if (cur != null && cur.getString("id").equals(id)) cur.put("expireMs", now);
            m.emit(roomId, "stop_punch", new JSONObject().put("punchId", id).put("expireTime", date(now)).put("remainDuration", 0).toString());
            return cur;
        }
        JSONObject cur = new JSONObject().put("id", id).put("startMs", now).put("expireMs", now + punch.getInt("duration") * 1000L)
                .put("tips", punch.getString("tips"));
        rt.put("punch", cur);
        rt.getJSONObject("signed").put(id, new JSONArray());
        m.emit(roomId, "start_punch", new JSONObject().put("punchId", id).put("expireTime", date(cur.getLong("expireMs")))
                .put("remainDuration", punch.getInt("duration")).put("tips", punch.getString("tips")).toString());
        return cur;
    }

    JSONObject activePunch(JSONObject room) {
        JSONObject cur = rt(room).optJSONObject("punch");
        return cur != null && cur.getLong("expireMs") > System.currentTimeMillis() ? cur : null;
    }

    static Main.Resp punchError(String msg) {
        return Main.Resp.json(new JSONObject().put("success", false).put("error", new JSONObject().put("message", msg)));
    }

    /** PUNCH_URL?sessionId=: is a sign-in running in the viewer's room. */
    synchronized Main.Resp punchStatus(Main.Req r) {
        JSONObject s = session(r);
        if (s == null) return punchError("会话已失效");
        JSONObject cur = activePunch(roomOf(s));
        JSONObject data = new JSONObject().put("isExists", cur != null);
        if (cur != null) {
            data.put("punch", new JSONObject().put("id", cur.getString("id")).put("expireTime", date(cur.getLong("expireMs")))
                    .put("remainDuration", (int) ((cur.getLong("expireMs") - System.currentTimeMillis()) / 1000)).put("tips", cur.getString("tips")));
        }
        return Main.Resp.json(new JSONObject().put("success", true).put("data", data));
    }

    /** PUNCH_COMMIT_URL?punchId=&sessionId=: signs the viewer in; a second commit is a repeat. */
    synchronized Main.Resp punchCommit(Main.Req r) {
        JSONObject s = session(r);
        if (s == null) return punchError("会话已失效");
        JSONObject room = roomOf(s);
        JSONObject cur = activePunch(room);
        if (cur == null || !cur.getString("id").equals(r.q("punchId"))) return punchError("签到已结束");
        JSONArray signed = rt(room).getJSONObject("signed").getJSONArray(cur.getString("id"));
        boolean repeat = find(signed, "viewerId", s.getString("viewerId")) != null;
        if (!repeat) {
            signed.put(new JSONObject().put("viewerId", s.getString("viewerId")).put("viewerName", s.getString("viewerName"))
                    .put("time", System.currentTimeMillis()));
        }
        return Main.Resp.json(new JSONObject().put("success", true).put("data", new JSONObject().put("isRepeat", repeat)));
    }

    // ---------------------------------------------------------------- questionnaire

    synchronized JSONObject questionnaireAction(String roomId, String id, String action) {
        JSONObject room = m.rooms.get(roomId);
        if (find(room.getJSONArray("questionnaires"), "id", id) == null) return null;
        JSONObject states = rt(room).getJSONObject("questionnaires");
        if (!states.has(id)) states.put(id, new JSONObject().put("status", "new").put("answers", new JSONArray()));
        JSONObject st = states.getJSONObject(id);
        switch (action) {
            case "stop":
                st.put("status", "stopped");
                m.emit(roomId, "questionnaire_publish_stop", new JSONObject().put("questionnaireId", id));
                break;
            case "statis":
                m.emit(roomId, "questionnaire_publish_statis", new JSONObject().put("questionnaireId", id));
                break;
            default:
                st.put("status", "published");
                rt(room).put("questionnaire", id);
                m.emit(roomId, "questionnaire_publish", new JSONObject().put("questionnaireId", id));
        }
        return st;
    }

    /** GET /api/questionnaire/info[?questionnaireId=]: the given or the currently published questionnaire. */
    synchronized Main.Resp questionnaireInfo(Main.Req r) {
        JSONObject s = session(r);
        if (s == null) return sdkFail(401, "会话已失效");
        JSONObject room = roomOf(s);
        String id = r.q("questionnaireId", r.q("questionnaireid"));
        if (id == null) {
            id = rt(room).optString("questionnaire", null);
            JSONObject st = id == null ? null : rt(room).getJSONObject("questionnaires").optJSONObject(id);
            if (st == null || !"published".equals(st.getString("status"))) return sdkFail(404, "没有问卷");
        }
        JSONObject q = find(room.getJSONArray("questionnaires"), "id", id);
        if (q == null) return sdkFail(404, "问卷不存在");
        return sdkOk(new JSONObject().put("questionnaire", q));
    }

    /** GET /api/questionnaire/submit: keeps the viewer's answers (once per viewer, while the questionnaire runs). */
    synchronized Main.Resp questionnaireSubmit(Main.Req r) {
        JSONObject s = session(r);
        if (s == null) return Main.Resp.json(fail("会话已失效"));
        JSONObject room = roomOf(s);
        String id = r.q("questionnaireid", "");
        JSONObject st = rt(room).getJSONObject("questionnaires").optJSONObject(id);
        if (st == null || !"published".equals(st.getString("status"))) return Main.Resp.json(fail("问卷已结束"));
        if (find(st.getJSONArray("answers"), "viewerId", s.getString("viewerId")) != null) return Main.Resp.json(fail("您已经提交过问卷"));
        Object answers = Main.parse(r.q("answers", ""));
        if (!(answers instanceof JSONArray)) return Main.Resp.json(fail("答案格式错误"));
        st.getJSONArray("answers").put(new JSONObject().put("viewerId", s.getString("viewerId"))
                .put("viewerName", s.getString("viewerName")).put("answers", answers).put("time", System.currentTimeMillis()));
        return Main.Resp.json(new JSONObject().put("success", true).put("msg", "提交成功"));
    }

    /** Option ids a viewer chose for a subject. */
    static Set<String> chosen(JSONArray answers, String subjectId) {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            if (!subjectId.equals(a.optString("subjectId"))) continue;
            for (String p : a.optString("selectedOptionId", a.optString("selectedOptionIds")).split(",")) {
                if (!p.trim().isEmpty()) ids.add(p.trim());
            }
        }
        return ids;
    }

    /** GET /api/questionnaire/statis/info?questionnaireid=: counts per option from the kept answers. */
    synchronized Main.Resp questionnaireStatis(Main.Req r) {
        JSONObject s = session(r);
        if (s == null) return sdkFail(401, "会话已失效");
        JSONObject room = roomOf(s);
        String id = r.q("questionnaireid", r.q("questionnaireId", ""));
        JSONObject q = find(room.getJSONArray("questionnaires"), "id", id);
        if (q == null) return sdkFail(404, "问卷不存在");
        JSONObject st = rt(room).getJSONObject("questionnaires").optJSONObject(id);
        JSONArray answers = st == null ? new JSONArray() : st.getJSONArray("answers");
        JSONArray subjects = new JSONArray();
        for (Object so : q.getJSONArray("subjects")) {
            JSONObject sub = new JSONObject(((JSONObject) so).toMap());
            JSONArray options = new JSONArray();
            for (Object oo : sub.optJSONArray("options", new JSONArray())) {
                JSONObject opt = new JSONObject(((JSONObject) oo).toMap());
                int count = 0;
                for (Object ao : answers) {
                    if (chosen(((JSONObject) ao).getJSONArray("answers"), sub.getString("id")).contains(opt.getString("id"))) count++;
                }
                options.put(opt.put("selectedCount", count).put("correct", opt.optInt("correct")));
            }
            if (sub.has("options")) sub.put("options", options);
            subjects.put(sub);
        }
        return sdkOk(new JSONObject().put("id", id).put("title", q.getString("title"))
                .put("submitAnswerViewerCount", answers.length()).put("subjects", subjects));
    }

    // ---------------------------------------------------------------- practice

    synchronized JSONObject practiceAction(String roomId, String id, String action) {
        JSONObject room = m.rooms.get(roomId);
        if (find(room.getJSONArray("practices"), "id", id) == null) return null;
        JSONObject states = rt(room).getJSONObject("practices");
        long now = System.currentTimeMillis();
        if ("publish".equals(action)) {
            states.put(id, new JSONObject().put("status", 1).put("publishMs", now).put("publishTime", date(now)).put("answers", new JSONArray()));
            rt(room).put("practice", id);
            m.emit(roomId, "practice_publish", new JSONObject().put("practiceId", id));
        } else if (states.has(id)) {
            JSONObject st = states.getJSONObject(id);
            st.put("status", "close".equals(action) ? 3 : 2);
            if (!st.has("stopMs")) st.put("stopMs", now);
            m.emit(roomId, "close".equals(action) ? "practice_close" : "practice_stop", new JSONObject().put("practiceId", id));
        } else {
            return null;
        }
        return states.getJSONObject(id);
    }

    /** The practice named by the request (practiceId), or the room's current one when the id is empty. */
    String practiceId(Main.Req r, JSONObject room) {
        String id = r.q("practiceId", "");
        return id.isEmpty() ? rt(room).optString("practice", "") : id;
    }

    /** Option ids named by "A,B" / ids / indexes. */
    static List<JSONObject> pickOptions(JSONObject practice, String options) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = practice.getJSONArray("options");
        for (String p : options.split(",")) {
            p = p.trim();
            if (p.isEmpty()) continue;
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                boolean letter = p.length() == 1 && Character.isLetter(p.charAt(0)) && Character.toUpperCase(p.charAt(0)) - 'A' == o.getInt("index");
                if (o.getString("id").equals(p) || letter || p.equals(String.valueOf(o.getInt("index")))) {
                    if (!out.contains(o)) out.add(o);
                }
            }
        }
        return out;
    }

    /** Counts of each option over the kept answers. */
    static JSONArray optionStats(JSONObject practice, JSONArray answers, boolean withId) {
        JSONArray out = new JSONArray();
        for (Object oo : practice.getJSONArray("options")) {
            JSONObject o = (JSONObject) oo;
            int count = 0;
            for (Object ao : answers) {
                if (((JSONObject) ao).getJSONArray("options").toList().contains(o.getString("id"))) count++;
            }
            JSONObject stat = new JSONObject().put("index", o.getInt("index")).put("count", count)
                    .put("percent", percent(count, answers.length())).put("isCorrect", o.optInt("correct"));
            out.put(withId ? stat.put("id", o.getString("id")) : stat);
        }
        return out;
    }

    /** GET /api/practice/info: the practice with this viewer's answer record; the Date header carries server time. */
    synchronized Main.Resp practiceInfo(Main.Req r) {
        JSONObject s = session(r);
        if (s == null) return sdkFail(401, "会话已失效");
        JSONObject room = roomOf(s);
        String id = practiceId(r, room);
        JSONObject st = rt(room).getJSONObject("practices").optJSONObject(id);
        JSONObject p = find(room.getJSONArray("practices"), "id", id);
        boolean current = r.q("practiceId", "").isEmpty();
        if (p == null || st == null || (current && st.getInt("status") != 1)) return sdkOk(new JSONObject().put("isExist", 0));
        JSONObject mine = find(st.getJSONArray("answers"), "viewerId", s.getString("viewerId"));
        JSONArray options = new JSONArray();
        for (Object oo : p.getJSONArray("options")) {
            options.put(new JSONObject().put("id", ((JSONObject) oo).getString("id")).put("index", ((JSONObject) oo).getInt("index")));
        }
        JSONObject practice = new JSONObject().put("id", id).put("type", p.getInt("type")).put("status", st.getInt("status"))
                .put("publishTime", st.getString("publishTime")).put("isAnswered", mine != null).put("isExist", 1).put("options", options);
        if (mine != null) {
            JSONArray record = new JSONArray();
            for (JSONObject o : pickOptions(p, String.join(",", mine.getJSONArray("options").toList().toArray(new String[0])))) {
                record.put(new JSONObject().put("optionId", o.getString("id")).put("optionIndex", o.getInt("index")));
            }
            practice.put("submitRecord", record);
        }
        return sdkOk(new JSONObject().put("isExist", 1).put("practice", practice));
    }

    /** GET /api/practice/submit?practiceId=&options=: keeps the answer (once, while running) and judges it. */
    synchronized Main.Resp practiceSubmit(Main.Req r) {
        JSONObject s = session(r);
        if (s == null) return sdkFail(401, "会话已失效");
        JSONObject room = roomOf(s);
        String id = practiceId(r, room);
        JSONObject p = find(room.getJSONArray("practices"), "id", id);
        JSONObject st = rt(room).getJSONObject("practices").optJSONObject(id);
        if (p == null || st == null) return sdkFail(404, "练习不存在");
        if (st.getInt("status") != 1) return sdkFail(409, "练习已结束");
        if (find(st.getJSONArray("answers"), "viewerId", s.getString("viewerId")) != null) return sdkFail(409, "已经作答");
        List<JSONObject> picked = pickOptions(p, r.q("options", ""));
        if (picked.isEmpty()) return sdkFail(400, "没有选项");
        Set<String> right = new HashSet<>(), chosen = new HashSet<>();
        for (Object oo : p.getJSONArray("options")) {
            if (((JSONObject) oo).optInt("correct") == 1) right.add(((JSONObject) oo).getString("id"));
        }
        for (JSONObject o : picked) chosen.add(o.getString("id"));
        boolean correct = right.equals(chosen);
        st.getJSONArray("answers").put(new JSONObject().put("viewerId", s.getString("viewerId")).put("viewerName", s.getString("viewerName"))
                .put("options", new JSONArray(chosen)).put("correct", correct)
                .put("costTime", (int) (System.currentTimeMillis() - st.getLong("publishMs"))));
        return sdkOk(new JSONObject().put("practice", new JSONObject().put("id", id).put("type", p.getInt("type"))
                .put("answerResult", correct ? 1 : 0).put("options", optionStats(p, st.getJSONArray("answers"), true))));
    }

    /** GET /api/practice/statis?practiceId=: answer and correct counts, rate and per-option counts. */
    synchronized Main.Resp practiceStatis(Main.Req r) {
        JSONObject s = session(r);
        if (s == null) return sdkFail(401, "会话已失效");
        JSONObject room = roomOf(s);
        String id = practiceId(r, room);
        JSONObject p = find(room.getJSONArray("practices"), "id", id);
        JSONObject st = rt(room).getJSONObject("practices").optJSONObject(id);
        if (p == null || st == null) return sdkFail(404, "练习不存在");
        JSONArray answers = st.getJSONArray("answers");
        int correct = 0;
        for (Object a : answers) if (((JSONObject) a).getBoolean("correct")) correct++;
        JSONObject practice = new JSONObject().put("id", id).put("type", p.getInt("type")).put("status", st.getInt("status"))
                .put("answerPersonNum", answers.length()).put("correctPersonNum", correct)
                .put("correctRate", percent(correct, answers.length())).put("options", optionStats(p, answers, false));
        if (st.has("stopMs")) practice.put("stopTime", (int) ((st.getLong("stopMs") - st.getLong("publishMs")) / 1000));
        return sdkOk(new JSONObject().put("practice", practice));
    }

    /** GET /api/practice/ranking?practiceId=: viewers who answered correctly, fastest first. */
    synchronized Main.Resp practiceRanking(Main.Req r) {
        JSONObject s = session(r);
        if (s == null) return sdkFail(401, "会话已失效");
        JSONObject room = roomOf(s);
        String id = practiceId(r, room);
        JSONObject st = rt(room).getJSONObject("practices").optJSONObject(id);
        if (st == null) return sdkFail(404, "练习不存在");
        List<JSONObject> right = new ArrayList<>();
        for (Object a : st.getJSONArray("answers")) if (((JSONObject) a).getBoolean("correct")) right.add((JSONObject) a);
        right.sort((a, b) -> Integer.compare(a.getInt("costTime"), b.getInt("costTime")));
        JSONArray ranking = new JSONArray();
        for (JSONObject a : right) {
            ranking.put(new JSONObject().put("viewerId", a.getString("viewerId")).put("viewerName", a.getString("viewerName"))
                    .put("costTime", a.getInt("costTime")));
        }
        return sdkOk(new JSONObject().put("practice", new JSONObject().put("id", id).put("ranking", ranking)));
    }

    // ---------------------------------------------------------------- socket.io: one namespace per room

    boolean isStudent(JSONObject s) {
        return s == null || "student".equals(s.optString("role", "student"));
    }

    List<SocketIOClient> clients(String roomId) {
        return new ArrayList<>(m.nsp(roomId).getAllClients());
    }

    /** Sends to the teacher-side clients (sessions whose role is not student) of the room. */
    void toTeachers(String roomId, String event, Object payload) {
        for (SocketIOClient c : clients(roomId)) {
            if (!isStudent(m.session(c))) m.emitTo(c, event, payload);
        }
    }

    void toViewer(String roomId, String viewerId, String event, Object payload) {
        for (SocketIOClient c : clients(roomId)) {
            JSONObject s = m.session(c);
            if (s != null && viewerId.equals(s.optString("viewerId"))) m.emitTo(c, event, payload);
        }
    }

    /** Teachers online: connected teacher-side sessions, plus the room's seeded publishers while the room is live. */
    synchronized JSONArray teachers(JSONObject room) {
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (SocketIOClient c : clients(room.getString("id"))) {
            JSONObject s = m.session(c);
            if (!isStudent(s) && seen.add(s.getString("viewerId"))) {
                out.put(new JSONObject().put("id", s.getString("viewerId")).put("name", s.getString("viewerName")).put("role", s.getString("role")));
            }
        }
        for (Object o : m.seed.getJSONArray("publishers")) {
            JSONObject p = (JSONObject) o;
            if (isLive(room) && room.getString("id").equals(p.getString("roomId")) && seen.add(p.getString("id"))) {
                out.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name")).put("role", p.getString("role")));
            }
        }
        return out;
    }

    int studentCount(String roomId) {
        Set<String> ids = new HashSet<>();
        for (SocketIOClient c : clients(roomId)) {
            JSONObject s = m.session(c);
            if (s != null && isStudent(s)) ids.add(s.getString("viewerId"));
        }
        return ids.size();
    }

    /** speak_peer_list for one viewer: the teachers (main speakers) and the other viewers in the call. */
    synchronized JSONArray peers(JSONObject room, String viewerId) {
        JSONArray out = new JSONArray();
        for (Object o : teachers(room)) {
            JSONObject t = (JSONObject) o;
            if (!t.getString("id").equals(viewerId)) out.put(new JSONObject(t.toMap()).put("isMainSpeaker", true));
        }
        for (Object o : rt(room).getJSONArray("speaking")) {
            JSONObject v = (JSONObject) o;
            if (!v.getString("viewerId").equals(viewerId)) {
                out.put(new JSONObject().put("id", v.getString("viewerId")).put("name", v.getString("viewerName"))
                        .put("role", "student").put("isMainSpeaker", false));
            }
        }
        return out;
    }

    static void remove(JSONArray list, String key, String value) {
        for (int i = list.length() - 1; i >= 0; i--) {
            if (value.equals(list.getJSONObject(i).optString(key))) list.remove(i);
        }
    }

    static boolean contains(JSONArray list, String value) {
        return list.toList().contains(value);
    }

    JSONObject user(JSONObject s) {
        return new JSONObject().put("userId", s.getString("viewerId")).put("userName", s.getString("viewerName"))
                .put("userRole", s.getString("role")).put("userAvatar", "").put("groupId", s.optString("groupId"))
                .put("clientType", new JSONArray().put(2));
    }

    void registerSocket(String roomId) {
        SocketIONamespace ns = m.nsp(roomId);
        JSONObject room = m.rooms.get(roomId);
        ns.addConnectListener(c -> {
            JSONObject s = m.session(c);
            if (s == null || !roomId.equals(s.getString("roomId"))) {
                System.out.println("socket /" + roomId + ": unknown session, disconnecting");
                c.disconnect();
                return;
            }
            // authorized goes out once the client has seen its namespace connect
            TIMER.schedule(() -> m.emitTo(c, "authorized", new JSONObject().put("viewerId", s.getString("viewerId"))),
                    200, TimeUnit.MILLISECONDS);
            ns.getBroadcastOperations().sendEvent("in_remind", c, Main.wire(user(s)));
        });
        ns.addDisconnectListener(c -> {
            JSONObject s = m.session(c);
            if (s == null || !roomId.equals(s.getString("roomId"))) return;
            synchronized (this) {
                remove(rt(room).getJSONArray("speaking"), "viewerId", s.getString("viewerId"));
                remove(rt(room).getJSONArray("speakRequests"), "viewerId", s.getString("viewerId"));
            }
            ns.getBroadcastOperations().sendEvent("out_remind", c, Main.wire(user(s)));
        });
        m.on(ns, "chat_message", (c, d) -> chat(room, c, String.valueOf(d)));
        m.on(ns, "private_chat", (c, d) -> {
            JSONObject msg = Main.obj(d);
            JSONObject s = m.session(c);
            String to = msg.optString("touserid");
            for (SocketIOClient t : clients(roomId)) {
                JSONObject ts = m.session(t);
                if (ts != null && to.equals(ts.getString("viewerId"))) msg.put("tousername", ts.getString("viewerName"));
            }
            for (Object o : teachers(room)) {
                if (to.equals(((JSONObject) o).getString("id"))) msg.put("tousername", ((JSONObject) o).getString("name"));
            }
            msg.put("fromuserid", s.getString("viewerId")).put("fromusername", s.getString("viewerName"))
                    .put("fromuserrole", s.getString("role")).put("fromuseravatar", "");
            if (!msg.has("time")) msg.put("time", clock());
            toViewer(roomId, to, "private_chat", msg);
            m.emitTo(c, "private_chat_self", msg);
        });
        m.on(ns, "question", (c, d) -> question(room, c, Main.obj(d)));
        m.on(ns, "answer_rollcall", (c, d) -> {
            JSONObject a = Main.obj(d);
            synchronized (this) {
                JSONObject call = rt(room).optJSONObject("rollcall");
                if (call == null || !call.getString("rollcallId").equals(a.optString("rollcallId"))) return;
                JSONObject s = m.session(c);
                remove(call.getJSONArray("answers"), "userId", s.getString("viewerId"));
                call.getJSONArray("answers").put(a.put("userId", s.getString("viewerId")).put("userName", s.getString("viewerName")));
            }
            toTeachers(roomId, "answer_rollcall", a);
        });
        m.on(ns, "reply_vote", (c, d) -> {
            JSONObject a = Main.obj(d);
            synchronized (this) {
                JSONObject vote = rt(room).optJSONObject("vote");
                if (vote == null || !vote.getString("voteId").equals(a.optString("voteId")) || vote.optBoolean("stopped")) return;
                Object opt = a.opt("voteOption");
                vote.getJSONObject("replies").put(m.session(c).getString("viewerId"),
                        opt instanceof JSONArray ? opt : new JSONArray().put(opt));
            }
            toTeachers(roomId, "reply_vote", a.put("viewerId", m.session(c).getString("viewerId")));
        });
        m.on(ns, "room_user_count", (c, d) -> m.emitTo(c, "room_user_count",
                rt(room).optInt("baseUserCount") + studentCount(roomId)));
        m.on(ns, "room_teachers", (c, d) -> m.emitTo(c, "room_teachers", new JSONObject().put("teachers", teachers(room))));
        m.on(ns, "change_nickname", (c, d) -> {
            JSONObject s = m.session(c);
            if (d == null || String.valueOf(d).trim().isEmpty()) return;
            s.put("viewerName", String.valueOf(d));
            m.emitTo(c, "change_nickname", String.valueOf(d));
        });
        m.on(ns, "request_speak", (c, d) -> {
            JSONObject a = Main.obj(d);
            JSONObject s = m.session(c);
            synchronized (this) {
                remove(rt(room).getJSONArray("speakRequests"), "viewerId", s.getString("viewerId"));
                rt(room).getJSONArray("speakRequests").put(a.put("viewerId", s.getString("viewerId")).put("time", System.currentTimeMillis()));
            }
            toTeachers(roomId, "request_speak", a);
        });
        m.on(ns, "cancel_request_speak", (c, d) -> {
            JSONObject s = m.session(c);
            synchronized (this) {
                remove(rt(room).getJSONArray("speakRequests"), "viewerId", s.getString("viewerId"));
            }
            toTeachers(roomId, "cancel_request_speak", Main.obj(d).put("viewerId", s.getString("viewerId")));
        });
        m.on(ns, "speak_enter", (c, d) -> {
            JSONObject s = m.session(c);
            synchronized (this) {
                remove(rt(room).getJSONArray("speakRequests"), "viewerId", s.getString("viewerId"));
                remove(rt(room).getJSONArray("speaking"), "viewerId", s.getString("viewerId"));
                rt(room).getJSONArray("speaking").put(new JSONObject().put("viewerId", s.getString("viewerId"))
                        .put("viewerName", s.getString("viewerName")).put("videosize", String.valueOf(d)));
            }
            for (SocketIOClient t : clients(roomId)) {
                JSONObject ts = m.session(t);
                if (ts != null && (!isStudent(ts) || find(rt(room).getJSONArray("speaking"), "viewerId", ts.getString("viewerId")) != null)) {
                    m.emitTo(t, "speak_peer_list", peers(room, ts.getString("viewerId")));
                }
            }
        });
        m.on(ns, "speak_message", (c, d) -> {
            JSONObject a = Main.obj(d);
            toViewer(roomId, a.optString("toid"), "speak_message", a.put("fromid", m.session(c).getString("viewerId")));
        });
        for (String[] e : new String[][]{{"hangup_interaction", "speak_disconnect"},
                {"hangup_interaction_third_party", "speak_disconnect_third_party"}}) {
            m.on(ns, e[0], (c, d) -> {
                JSONObject s = m.session(c);
                synchronized (this) {
                    remove(rt(room).getJSONArray("speaking"), "viewerId", s.getString("viewerId"));
                }
                ns.getBroadcastOperations().sendEvent(e[1], c, Main.wire(new JSONObject().put("disconnectid", s.getString("viewerId"))));
            });
        }
    }

    /** chat_message from a viewer: to the room (and history), or back to the sender alone while silenced. */
    void chat(JSONObject room, SocketIOClient c, String text) {
        JSONObject s = m.session(c);
        JSONObject msg = new JSONObject().put("userid", s.getString("viewerId")).put("username", s.getString("viewerName"))
                .put("msg", text).put("time", clock()).put("chatId", id("C")).put("useravatar", "")
                .put("userrole", s.getString("role")).put("role", isStudent(s) ? 4 : 1).put("groupId", s.optString("groupId"))
                .put("usercustommark", "").put("status", "0");
        synchronized (this) {
            JSONObject rt = rt(room);
            if (isStudent(s) && (!rt.getBoolean("allowChat") || contains(rt.getJSONArray("silenced"), s.getString("viewerId"))
                    || "0".equals(room.getJSONObject("template").getString("chatView")))) {
                m.emitTo(c, "silence_user_chat_message", msg);
                return;
            }
        }
        // the emit hook (emitted) adds it to the history
        m.emit(room.getString("id"), "chat_message", msg);
    }

    void addChat(JSONObject room, JSONObject msg) {
        history(room, "chatLog").put(new JSONObject().put("chatId", msg.optString("chatId", id("C"))).put("userId", msg.getString("userid"))
                .put("userName", msg.getString("username")).put("content", msg.getString("msg"))
                .put("userAvatar", msg.optString("useravatar")).put("time", msg.getString("time"))
                .put("userRole", msg.optString("userrole", "publisher")).put("role", msg.optInt("role", 1))
                .put("userCustomMark", msg.optString("usercustommark")).put("groupId", msg.optString("groupId"))
                .put("status", msg.optString("status", "0")));
    }

    /** question from a viewer: kept in the history and sent to the asker and the teachers. */
    void question(JSONObject room, SocketIOClient c, JSONObject q) {
        JSONObject s = m.session(c);
        JSONObject value = q.optJSONObject("value") == null ? new JSONObject() : q.getJSONObject("value");
        String qid = id("Q");
        int sec;
        synchronized (this) {
            if (!rt(room).getBoolean("allowQuestion") || "0".equals(room.getJSONObject("template").getString("qaView"))) {
                m.emitTo(c, "information", "您没有提问的权限");
                return;
            }
            sec = liveSeconds(room);
            history(room, "question").put(new JSONObject().put("encryptId", qid).put("time", sec).put("content", value.optString("content"))
                    .put("questionUserId", s.getString("viewerId")).put("questionUserName", s.getString("viewerName"))
                    .put("questionUserAvatar", "").put("isPublish", 0).put("groupId", s.optString("groupId")));
        }
        String out = new JSONObject().put("action", "question").put("time", String.valueOf(sec))
                .put("value", new JSONObject().put("id", qid).put("content", value.optString("content"))
                        .put("userId", s.getString("viewerId")).put("userName", s.getString("viewerName"))
                        .put("userAvatar", "").put("groupId", s.optString("groupId"))).toString();
        m.emitTo(c, "question", out);
        toTeachers(room.getString("id"), "question", out);
    }

    // ---------------------------------------------------------------- events the operator emits (admin)

    /** Updates the room state for an emitted event and fills in what the operator left out. */
    synchronized Object emitted(String nspName, String event, Object payload, String to) {
        JSONObject room = m.rooms.get(nspName);
        if (room == null) return payload;
        JSONObject rt = rt(room);
        JSONObject settings = room.getJSONObject("settings");
        JSONObject p = payload == null ? new JSONObject() : Main.obj(payload);
        int sec = liveSeconds(room);
        switch (event) {
            case "chat_message":
                if (!p.has("chatId")) p.put("chatId", id("C"));
                if (!p.has("time")) p.put("time", clock());
                addChat(room, p);
                return p;
            case "broadcast_msg": {
                Object v = p.opt("value");
                JSONObject value = v instanceof JSONObject ? (JSONObject) v : Main.obj(v);
                if (!value.has("id")) value.put("id", id("BC"));
                if (!value.has("time")) value.put("time", sec);
                if (!value.has("createTime")) value.put("createTime", date(System.currentTimeMillis()));
                history(room, "broadcast").put(new JSONObject(value.toMap()));
                return p.put("value", value);
            }
            case "broadcast_action":
                if (p.optInt("action") == 1) remove(history(room, "broadcast"), "id", p.optString("id"));
                return payload;
            case "answer": {
                JSONObject value = p.optJSONObject("value") == null ? new JSONObject() : p.getJSONObject("value");
                JSONObject q = find(history(room, "question"), "encryptId", value.optString("questionId"));
                if (q != null && !value.has("questionUserId")) value.put("questionUserId", q.getString("questionUserId"));
                if (!p.has("action")) p.put("action", "answer");
                if (!p.has("time")) p.put("time", String.valueOf(sec));
                history(room, "answer").put(new JSONObject().put("isPrivate", value.optInt("isPrivate")).put("encryptId", value.optString("questionId"))
                        .put("time", p.get("time").toString()).put("content", value.optString("content"))
                        .put("answerUserId", value.optString("userId")).put("answerUserName", value.optString("userName"))
                        .put("answerUserAvatar", value.optString("userAvatar")).put("answerUserRole", value.optString("userRole", "publisher"))
                        .put("groupId", value.optString("groupId")));
                return p.put("value", value).toString();
            }
            case "publish_question": {
                Object v = p.opt("value");
                JSONObject q = find(history(room, "question"), "encryptId", (v instanceof JSONObject ? (JSONObject) v : Main.obj(v)).optString("questionId"));
                if (q != null) q.put("isPublish", 1);
                return payload;
            }
            case "page_change": {
                JSONObject value = p.optJSONObject("value") == null ? new JSONObject() : p.getJSONObject("value");
                JSONObject doc = m.doc(value.optString("docid"));
                if (doc != null) {
                    int page = value.optInt("page");
                    if (!value.has("fileName")) value.put("fileName", doc.getString("docName"));
                    if (!value.has("totalPage")) value.put("totalPage", doc.getJSONArray("pages").length());
                    if (!value.has("url")) value.put("url", m.pageUrl(doc.getString("docId"), page));
                    if (!value.has("width")) value.put("width", doc.getInt("width"));
                    if (!value.has("height")) value.put("height", doc.getInt("height"));
                    if (!value.has("mode")) value.put("mode", doc.getInt("mode"));
                    if (!value.has("pageTitle")) value.put("pageTitle", doc.getJSONArray("pages").getJSONObject(page).optString("title"));
                }
                if (!value.has("useSDK")) value.put("useSDK", false);
                if (!p.has("action")) p.put("action", "page_change");
                if (!p.has("time")) p.put("time", sec);
                history(room, "pageChange").put(new JSONObject().put("docName", value.optString("fileName"))
                        .put("encryptDocId", value.optString("docid")).put("pageNum", value.optInt("page"))
                        .put("docTotalPage", value.optInt("totalPage")).put("useSDK", value.optBoolean("useSDK"))
                        .put("width", value.optInt("width")).put("height", value.optInt("height")).put("time", sec));
                return p.put("value", value);
            }
            case "animation_change":
                history(room, "animation").put(p.has("value") ? p.get("value") : p);
                return payload;
            case "draw":
                if (payload != null) history(room, "draw").put(Main.parse(payload));
                return payload;
            case "ban_stream":
                settings.put("isBan", 1);
                return payload;
            case "unban_stream":
                settings.put("isBan", 0);
                return payload;
            case "announcement": {
                if ("release".equals(p.optString("action"))) room.put("announcement", p.optString("announcement"));
                else room.remove("announcement");
                return payload;
            }
            case "room_setting":
                if (p.has("allow_chat")) rt.put("allowChat", p.optBoolean("allow_chat", true));
                if (p.has("allow_question")) rt.put("allowQuestion", p.optBoolean("allow_question", true));
                if (p.has("room_base_user_count")) rt.put("baseUserCount", p.optInt("room_base_user_count"));
                if (p.has("is_ban")) settings.put("isBan", p.optBoolean("is_ban") ? 1 : 0);
                return payload;
            case "ban_chat":
            case "unban_chat":
                if (to == null) {
                    rt.put("allowChat", event.equals("unban_chat"));
                } else {
                    JSONArray silenced = rt.getJSONArray("silenced");
                    for (int i = silenced.length() - 1; i >= 0; i--) if (to.equals(silenced.getString(i))) silenced.remove(i);
                    if (event.equals("ban_chat")) silenced.put(to);
                }
                return payload == null ? new JSONObject().put("mode", 1) : payload;
            case "start_rollcall":
                if (!p.has("rollcallId")) p.put("rollcallId", id("RC"));
                if (!p.has("publisherId")) p.put("publisherId", firstPublisher(room));
                rt.put("rollcall", new JSONObject(p.toMap()).put("answers", new JSONArray()));
                return p;
            case "start_vote":
                if (!p.has("voteId")) p.put("voteId", id("VOTE"));
                if (!p.has("publisherId")) p.put("publisherId", firstPublisher(room));
                rt.put("vote", new JSONObject(p.toMap()).put("replies", new JSONObject()));
                return p;
            case "stop_vote":
                if (rt.has("vote")) rt.getJSONObject("vote").put("stopped", true);
                return payload;
            case "vote_result":
                return p.has("statisics") || !rt.has("vote") ? payload : voteResult(rt.getJSONObject("vote"));
            case "start_lottery":
            case "stop_lottery":
                if (!p.has("lotteryId")) p.put("lotteryId", rt.optString("lotteryId", id("LOT")));
                rt.put("lotteryId", p.getString("lotteryId"));
                return p;
            case "win_lottery":
                if (!p.has("lotteryId")) p.put("lotteryId", rt.optString("lotteryId", id("LOT")));
                if (!p.has("viewerId")) {
                    List<JSONObject> students = new ArrayList<>();
                    for (SocketIOClient c : clients(nspName)) {
                        if (m.session(c) != null && isStudent(m.session(c))) students.add(m.session(c));
                    }
                    if (students.isEmpty()) return p;
                    JSONObject w = students.get(RANDOM.nextInt(students.size()));
                    p.put("viewerId", w.getString("viewerId")).put("viewerName", w.getString("viewerName"));
                }
                if (!p.has("lotteryCode")) p.put("lotteryCode", String.format("%06d", RANDOM.nextInt(1000000)));
                return p;
            case "accept_speak":
                if (to != null) remove(rt.getJSONArray("speakRequests"), "viewerId", to);
                return payload;
            default:
                return payload;
        }
    }

    String firstPublisher(JSONObject room) {
        JSONArray t = teachers(room);
        if (t.length() > 0) return t.getJSONObject(0).getString("id");
        JSONObject p = find(m.seed.getJSONArray("publishers"), "roomId", room.getString("id"));
        return p == null ? "" : p.getString("id");
    }

    /** vote_result computed from the kept replies: count and percent of each option. */
    static JSONObject voteResult(JSONObject vote) {
        JSONObject replies = vote.getJSONObject("replies");
        int options = vote.optInt("voteCount");
        int[] counts = new int[Math.max(options, 0)];
        for (String viewer : replies.keySet()) {
            for (Object o : replies.getJSONArray(viewer)) {
                int i = Integer.parseInt(String.valueOf(o));
                if (i >= 0 && i < counts.length) counts[i]++;
            }
        }
        JSONArray stats = new JSONArray();
        for (int i = 0; i < counts.length; i++) {
            stats.put(new JSONObject().put("option", i).put("count", counts[i]).put("percent", percent(counts[i], replies.length())));
        }
        return new JSONObject().put("voteId", vote.getString("voteId")).put("voteType", vote.optInt("voteType"))
                .put("voteCount", options).put("answerCount", replies.length()).put("statisics", stats);
    }
}
