package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;

/**
 * Admin endpoint of the stand-in live service: plays the operator's side (teacher, console) that no file of
 * the project plays, and lets tests look at what reached the server. Plain HTTP on port 80 only
 * (tests call http://localhost/admin/...); every answer is JSON unless said otherwise.
 *
 * <pre>
 * GET  /admin/ping                          -> "pong" (text); start.sh waits for it
 * POST /admin/emit?room=ID&event=NAME[&nsp=NS][&to=VIEWER_ID][&as=string|json]
 *      body = payload. Emits NAME to the room's socket.io namespace (NS, default the room id; "replay" for
 *      replay sockets), or only to the sockets of viewer VIEWER_ID. A JSON object/array body is sent as an
 *      object/array, other text as a string; the events whose payload the SDK casts to String
 *      (end_stream, announcement, start_punch, stop_punch, question, answer, switch_source, notification)
 *      are always sent as the body text unless as=json. An empty body emits the event without arguments.
 *      Emitted events also update the state that HTTP answers read, and missing fields are filled in
 *      (LiveApi.emitted): broadcast_msg, answer, page_change (only docid+page needed), animation_change, draw and
 *      chat_message go into the room history (view/info); publish_question marks the question published;
 *      ban_stream/unban_stream and room_setting is_ban set isBan; room_setting allow_chat/allow_question/
 *      room_base_user_count take effect; announcement (action "release" sets, other deletes); ban_chat/unban_chat
 *      with to= silence one viewer (their chat then only comes back to them), without to= the whole room;
 *      start_vote/start_rollcall/start_lottery get ids and publisherId when missing and are kept so replies match;
 *      vote_result without "statisics" is computed from the replies; win_lottery without viewerId picks a
 *      connected viewer.  -> {"ok":true,"clients":N}
 * POST /admin/live?room=ID&status=0|1|2     live state: 0 playing (sets liveStartTime, emits publish_stream),
 *      1 not started, 2 ended (emits end_stream {"value":{"endNormal":true}}). -> the room's live object
 * POST /admin/questionnaire?room=ID&id=QID[&action=publish|stop|statis]   publishes seed questionnaire QID
 *      (emits questionnaire_publish), stops it (questionnaire_publish_stop) or pushes its statistics
 *      (questionnaire_publish_statis). Q1/Q2/Q3 HTTP answers follow.
 * POST /admin/practice?room=ID&id=PID[&action=publish|stop|close]   publishes seed practice PID (practice_publish),
 *      stops it (practice_stop: no more answers) or closes it (practice_close).
 * POST /admin/punch?room=ID&id=PUNCHID[&action=start|stop]   starts a sign-in from the seed (start_punch) or stops it.
 * GET  /admin/events?room=ID[&event=NAME][&clear=1]   what clients emitted on the room's namespace
 *      (default nsp = room id; use room=replay for the replay namespace):
 *      [{event, data (parsed JSON when it is JSON), viewerId, viewerName, time}]; clear=1 empties it after reading.
 * GET  /admin/reports[&type=T][&clear=1]     stored report events [{host, path, type, params, body, time}].
 * </pre>
 */
public class Admin implements Main.Part {

    /** Events whose payload the SDK casts to String. */
    static final Set<String> STRING_EVENTS = Set.of("end_stream", "announcement", "start_punch", "stop_punch",
            "question", "answer", "switch_source", "notification");

    private Main m;

    @Override
    public void register(Main m) {
        this.m = m;
        m.route("/admin/ping", r -> Main.Resp.text("pong"));
        m.route("/admin/emit", this::emit);
        m.route("/admin/events", this::events);
        m.route("/admin/reports", this::reports);
        m.route("/admin/live", r -> {
            LiveApi live = live(r);
            return live == null ? Main.Resp.status(404, "no room")
                    : Main.Resp.json(live.setLiveStatus(r.q("room"), Integer.parseInt(r.q("status", "0"))));
        });
        m.route("/admin/questionnaire", r -> answer(live(r) == null ? null
                : live(r).questionnaireAction(r.q("room"), r.q("id", ""), r.q("action", "publish"))));
        m.route("/admin/practice", r -> answer(live(r) == null ? null
                : live(r).practiceAction(r.q("room"), r.q("id", ""), r.q("action", "publish"))));
        m.route("/admin/punch", r -> answer(live(r) == null ? null
                : live(r).punchAction(r.q("room"), r.q("id", ""), r.q("action", "start"))));
    }

    LiveApi live(Main.Req r) {
        return m.rooms.containsKey(r.q("room", "")) ? LiveApi.of(m) : null;
    }

    static Main.Resp answer(JSONObject o) {
        return o == null ? Main.Resp.status(404, "no such room or item") : Main.Resp.json(o);
    }

    Main.Resp emit(Main.Req r) {
        String event = r.q("event");
        String nsp = r.q("nsp", r.q("room"));
        if (event == null || nsp == null) return Main.Resp.status(400, "room/nsp and event needed");
        String text = r.bodyText().trim();
        Object payload;
        if (text.isEmpty()) {
            payload = null;
        } else if ("string".equals(r.q("as")) || (STRING_EVENTS.contains(event) && !"json".equals(r.q("as")))) {
            payload = text;
        } else {
            payload = Main.parse(text);
        }
        int n = m.emit(nsp, event, payload, r.q("to"));
        return Main.Resp.json(new JSONObject().put("ok", true).put("clients", n));
    }

    Main.Resp events(Main.Req r) {
        List<JSONObject> list = m.events.get(r.q("room", ""));
        JSONArray out = new JSONArray();
        for (JSONObject e : Main.copy(list)) {
            if (r.q("event") == null || r.q("event").equals(e.getString("event"))) out.put(e);
        }
        if ("1".equals(r.q("clear")) && list != null) list.clear();
        return Main.Resp.json(out);
    }

    Main.Resp reports(Main.Req r) {
        JSONArray out = new JSONArray();
        for (JSONObject e : m.reports) {
            if (r.q("type") == null || r.q("type").equals(e.optString("type"))) out.put(e);
        }
        if ("1".equals(r.q("clear"))) m.reports.clear();
        return Main.Resp.json(out);
    }
}
