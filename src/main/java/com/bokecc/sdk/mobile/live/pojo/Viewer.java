/*
 * Parses a live viewer's name, key, id, optional group id and optional marquee from JSON, with
 * setters to change any of them later. name, key and id are required, and groupId defaults to an
 * empty string. marquee is built from its JSON string through Marquee only when that string is
 * non-empty.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Viewer {
    // 名称
    private String name;

    // key
    private String key;

    // id
    private String id;

    // 分组id
    private String groupId;

    // 跑马灯信息
    private Marquee marquee;

    /**
     * A missing name, key or id throws JSONException before the optional fields are read.
     */
    public Viewer(JSONObject json) throws JSONException {
        name = json.getString("name");
        key = json.getString("key");
        id = json.getString("id");
        if (json.has("groupId")) {
            groupId = json.getString("groupId");
        } else {
            groupId = "";
        }
        if (json.has("marquee")) {
            String marqueeStr = json.getString("marquee");
            // When the key exists but its string is empty, no branch assigns marquee, so it keeps
            // its default null, the same result as a missing key.
            if (!TextUtils.isEmpty(marqueeStr)) {
                marquee = new Marquee(marqueeStr);
            }
        } else {
            marquee = null;
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Marquee getMarquee() {
        return marquee;
    }

    public String getName() {
        return name;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMarquee(Marquee marquee) {
        this.marquee = marquee;
    }

    public void setName(String name) {
        this.name = name;
    }

}
