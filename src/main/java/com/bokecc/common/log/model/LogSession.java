package com.bokecc.common.log.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An upload session handed out by the log service: its id and the URL that takes the files.
 */
public class LogSession {
    private final String sessionId;
    private final String uploadUrl;

    /**
     * From the session answer's "data": {"sessionId", "uploadUrl"}, both required.
     */
    public LogSession(JSONObject data) throws JSONException {
        sessionId = data.getString("sessionId");
        uploadUrl = data.getString("uploadUrl");
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
