package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Log collector part of the stand-in live service (the SDK side is com.bokecc.common.log.CCLogManager and
 * log.request.UploadRequest):
 *   GET  log.live-service.example/api/log/session?business=&userid=&appid=...
 *        -> {"success":true,"data":{"sessionId","uploadUrl"}}: an upload session valid for 10 minutes
 *   POST log.live-service.example/api/log/upload?sessionId=&fileName=   body = the file's bytes
 *        -> {"success":true,"data":{"fileName","size"}}; the file is stored under
 *        target/uploads/STUB_IP/SESSION/FILENAME; an unknown or expired session or an empty name gives
 *        {"success":false,"msg"}
 *   POST log.live-service.example/api/log/report   body = one JSON report event (ReportLogUtils' fields)
 *        -> {"success":true}; stored with the other reports (type = the event's "event": join, heartbeat,
 *        pusher, play), listed by GET /admin/reports?type=join
 *   GET  /admin/logs                          uploaded files [{sessionId, fileName, size, path, text, time}]
 *                                             (text: the content when it is UTF-8 text up to 64 KiB)
 */
public class LogApi implements Main.Part {
    static final String LOG = "log.live-service.example";
    static final long SESSION_MS = 10 * 60 * 1000;
    static final int TEXT_MAX = 64 * 1024;

    Main m;
    /** Upload sessions by id: {sessionId, params, expires}. */
    final Map<String, JSONObject> uploadSessions = new ConcurrentHashMap<>();
    /** Stored uploads, in order. */
    final List<JSONObject> uploads = new CopyOnWriteArrayList<>();

    @Override
    public void register(Main m) {
        this.m = m;
        m.route(LOG + "/api/log/session", this::session);
        m.route(LOG + "/api/log/upload", this::upload);
        m.route(LOG + "/api/log/report", this::report);
        m.route("/admin/logs", r -> Main.Resp.json(new JSONArray(uploads)));
    }

    Main.Resp session(Main.Req r) {
        String id = UUID.randomUUID().toString().replace("-", "");
        uploadSessions.put(id, new JSONObject().put("sessionId", id).put("params", new JSONObject(r.query))
                .put("expires", System.currentTimeMillis() + SESSION_MS));
        String scheme = r.https ? "https" : "http";
        return Main.Resp.json(new JSONObject().put("success", true).put("data", new JSONObject()
                .put("sessionId", id).put("uploadUrl", scheme + "://" + LOG + "/api/log/upload")));
    }

    Main.Resp upload(Main.Req r) throws Exception {
        if (!"POST".equals(r.method)) return Main.Resp.status(405, "POST only");
        JSONObject s = uploadSessions.get(r.q("sessionId", ""));
        if (s == null || s.getLong("expires") < System.currentTimeMillis()) return fail("invalid session");
        // Only the last path segment counts, so a name cannot leave the session's folder.
        String name = r.q("fileName", "").replaceAll(".*[/\\\\]", "");
        if (name.isEmpty() || name.equals("..")) return fail("no file name");
        Path dir = m.dir.resolve("target/uploads").resolve(m.ip).resolve(s.getString("sessionId"));
        Files.createDirectories(dir);
        Path file = dir.resolve(name);
        Files.write(file, r.body);
        JSONObject entry = new JSONObject().put("sessionId", s.getString("sessionId")).put("fileName", name)
                .put("size", r.body.length).put("path", file.toString()).put("time", System.currentTimeMillis());
        String text = new String(r.body, StandardCharsets.UTF_8);
        if (r.body.length <= TEXT_MAX && java.util.Arrays.equals(text.getBytes(StandardCharsets.UTF_8), r.body)) {
            entry.put("text", text);
        }
        uploads.add(entry);
        return Main.Resp.json(new JSONObject().put("success", true)
                .put("data", new JSONObject().put("fileName", name).put("size", r.body.length)));
    }

    Main.Resp report(Main.Req r) {
        Object body = Main.parse(r.bodyText());
        if (!(body instanceof JSONObject)) return fail("report body must be a JSON object");
        JSONObject event = (JSONObject) body;
        m.reports.add(new JSONObject().put("host", r.host).put("path", r.path)
                .put("type", event.optString("event")).put("params", new JSONObject(r.query))
                .put("body", event).put("time", System.currentTimeMillis()));
        return Main.Resp.json(new JSONObject().put("success", true));
    }

    static Main.Resp fail(String msg) {
        return Main.Resp.json(new JSONObject().put("success", false).put("msg", msg));
    }
}
