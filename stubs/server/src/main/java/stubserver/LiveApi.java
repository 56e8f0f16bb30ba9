package stubserver;

import org.json.JSONObject;

/**
 * Live viewer endpoints of the stand-in live service (room login, play URLs, history, docs, live time, sign-in,
 * questionnaire, practice, reports) and the per-room socket.io namespaces.
 */
public class LiveApi implements Main.Part {

    static LiveApi instance;
    Main m;

    static LiveApi of(Main m) {
        return instance;
    }

    @Override
    public void register(Main m) {
        this.m = m;
        instance = this;
    }

    JSONObject setLiveStatus(String roomId, int status) {
        return null;
    }

    JSONObject questionnaireAction(String roomId, String id, String action) {
        return null;
    }

    JSONObject practiceAction(String roomId, String id, String action) {
        return null;
    }

    JSONObject punchAction(String roomId, String id, String action) {
        return null;
    }
}
