/*
 * Read-only broadcast message parsed from JSON, exposing only content and time through getters.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayBroadCastMsg {
    private String content;
    private String publisherId;
    private String publisherName;
    private String publisherRole;
    private int time;

    public String getContent() {
        return content;
    }

    public int getTime() {
        return time;
    }

    public ReplayBroadCastMsg(JSONObject jsonObject) throws JSONException {
        // content, time, publisherId and publisherName are required and throw JSONException when
        // absent; publisherRole uses optString and becomes an empty string when missing.
        this.content = jsonObject.getString("content");
        this.time = jsonObject.getInt("time");
        this.publisherId = jsonObject.getString("publisherId");
        this.publisherName = jsonObject.getString("publisherName");
        this.publisherRole = jsonObject.optString("publisherRole");
    }
}
