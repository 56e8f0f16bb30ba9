/*
 * Parses a broadcast message from JSON, where content is required and time, createTime and id are
 * optional; only createTime and id can be changed afterwards through setters.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadCastMsg {
    // 广播发送时间
    private String createTime;

    // 广播id
    private String id;

    // 广播内容
    private String content;
    
    // 发送广播的时间点
    private int time;

    /**
     * A missing content key makes getString throw JSONException and stops construction; a missing
     * optional key leaves time at 0 and the string fields null.
     */
    public BroadCastMsg(JSONObject json) throws JSONException {
        content = json.getString("content");
        if (json.has("time")) {
            time = json.getInt("time");
        }
        if (json.has("createTime")) {
            createTime = json.getString("createTime");
        }
        if (json.has("id")) {
            id = json.getString("id");
        }
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getId() {
        return id;
    }

    public int getTime() {
        return time;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setId(String id) {
        this.id = id;
    }

}
