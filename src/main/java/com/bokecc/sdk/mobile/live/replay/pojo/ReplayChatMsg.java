/*
 * One chat message of a replay, parsed from a JSON object, that also serves as a comparator
 * ordering messages by time. The constructor requires content, userName, userId and time and fills
 * several optional fields with defaults when their keys are absent. A no-argument instance can act
 * as the comparator for sorted collections.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供聊天信息
 */
public class ReplayChatMsg implements Comparator<ReplayChatMsg> {
    private int time;
    private String userName;
    private String userId;
    private String content;
    private String avatar;
    private String userRole;
    /**
     * JSON key names for the avatar and role fields.
     */
    private String avatarJsonStr = "userAvatar";
    private String userRoleStr = "userRole";
    /**
     * Read from the integer role key; it stays 0 when that key is absent.
     */
    private int classRole;
    private String groupId;
    /**
     * Kept as text; it defaults to "0" when the JSON has no status key.
     */
    private String status;
    private String userCustomMark;

    public ReplayChatMsg(){}

    public ReplayChatMsg(JSONObject jsonObject) throws JSONException {
        this.content = jsonObject.getString("content");
        this.userName = jsonObject.getString("userName");
        this.userId = jsonObject.getString("userId");
        this.time = jsonObject.getInt("time");
        if (jsonObject.has(avatarJsonStr)){
            this.avatar = jsonObject.getString(avatarJsonStr);
        }
        // avatar and userRole stay null when their keys are absent, unlike groupId, userCustomMark
        // and status, which get defaults.
        if (jsonObject.has(userRoleStr)){
            this.userRole = jsonObject.getString(userRoleStr);
        }
        if (jsonObject.has("role")){
            this.classRole = jsonObject.getInt("role");
        }
        if (jsonObject.has("groupId")){
            this.groupId = jsonObject.getString("groupId");
        }else {
            this.groupId = "";
        }
        // Set to empty first, so a message without userCustomMark leaves this constructor with an
        // empty string rather than null.
        this.userCustomMark = "";
        if (jsonObject.has("userCustomMark")){
            this.userCustomMark = jsonObject.getString("userCustomMark");
        }
        if (jsonObject.has("status")){
            this.status = jsonObject.getString("status");
        }else {
            this.status = "0";
        }
    }

    public String getUserCustomMark() {
        return userCustomMark;
    }

    public void setUserCustomMark(String userCustomMark) {
        this.userCustomMark = userCustomMark;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getClassRole() {
        return classRole;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setClassRole(int classRole) {
        this.classRole = classRole;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserRole() {
        return userRole;
    }

    /**
     * Returns this, unlike the other setters, so calls can be chained.
     */
    public ReplayChatMsg setUserRole(String userRole) {
        this.userRole = userRole;
        return this;
    }

    @Override
    public String toString() {
        return "ReplayChatMsg [content=" + content + ", time=" + time + ", userName=" + userName + ", userId=" + userId
                + "]";
    }

    @Override
    public int compare(ReplayChatMsg o1, ReplayChatMsg o2) {
        int from = o1.getTime();
        int to = o2.getTime();
        // Equal times return 1 rather than 0, so a TreeSet or TreeMap built with this comparator
        // keeps messages sent at the same time as separate entries; times 10 and 10 give 1, 4 and
        // 9 give -1, and 9 and 4 give 1.
        if (from == to){
            return 1;
        } else if (from < to){
            return -1;
        }else {
            return 1;
        }
    }
}
