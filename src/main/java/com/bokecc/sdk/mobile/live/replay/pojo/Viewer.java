/*
 * Parses a replay viewer from JSON, with name and id required and key, groupId and marquee
 * optional, plus setters and a toString for logging. A missing key or groupId becomes an empty
 * string. marquee is built through Marquee from its JSON string only when that string is
 * non-empty. Unlike the live Viewer class, this class does not require key.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import android.text.TextUtils;

import com.bokecc.sdk.mobile.live.pojo.Marquee;

import org.json.JSONException;
import org.json.JSONObject;

public class Viewer {
    
    // 名称
    private String name;

    // id
    private String id;

    // 分组id
    private String groupId;

    // 跑马灯信息
    private Marquee marquee;
    
    // key
    private String key;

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

    /**
     * name and id are read first with getString, so a missing one throws JSONException before the
     * optional fields are touched.
     */
    public Viewer(JSONObject json) throws JSONException {
        name = json.getString("name");
        id = json.getString("id");
        if (json.has("key")) {
            key = json.getString("key");
        } else {
            key = "";
        }
        if (json.has("groupId")) {
            groupId = json.getString("groupId");
        } else {
            groupId = "";
        }
        // An empty marquee string and a missing marquee key both leave marquee null; only a
        // non-empty string reaches the Marquee constructor.
        if (json.has("marquee")) {
            String marqueeStr = json.getString("marquee");
            if (!TextUtils.isEmpty(marqueeStr)) {
                marquee = new Marquee(marqueeStr);
            }
        } else {
            marquee = null;
        }
    }

    @Override
    public String toString() {
        // marquee is appended through its own toString and prints as the text null when absent;
        // key and marquee are not wrapped in quotes as the other fields are.
        return "Viewer{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", groupId='" + groupId + '\'' +
                ", marquee=" + marquee +
                ", key=" + key +
                '}';
    }

}
