/*
 * Holds a replay's live start and end times as strings, filled either from a JSON object or key by
 * key through parse. The JSON constructor turns a missing key into an empty string. The empty
 * constructor leaves both fields null until parse or a setter assigns them.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayLiveInfo {
    // 开始时间
    private String startTime;

    // 结束时间
    private String endTime;

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * String.valueOf turns a null value into the text "null", not a null field. Unknown keys are
     * ignored.
     */
    public void parse(String key, Object value) {
        switch (key) {
            case "startTime":
                startTime = String.valueOf(value);
                break;
            case "endTime":
                endTime = String.valueOf(value);
                break;
            default:
                break;
        }
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
    
    public ReplayLiveInfo() {
        
    }
    
    /**
     * Both keys are optional here, so this constructor does not throw for missing times; absent
     * values become empty strings, never null.
     */
    public ReplayLiveInfo(JSONObject json) throws JSONException {
        if (json.has("startTime")) {
            startTime = json.getString("startTime");
        } else {
            startTime = "";
        }
        if (json.has("endTime")) {
            endTime = json.getString("endTime");
        } else {
            endTime = "";
        }
    }

}
