/*
 * Plain holder for room-level chat, question and user-count settings, filled only through setters.
 * Its accessors use underscore names, such as getAllow_chat, that map to camelCase fields. Fields
 * start as null or false until set.
 */
package com.bokecc.sdk.mobile.live.pojo;

/**
 * 直播间配置
 */
public class SettingInfo {

    private String sourceType; // 直播源类型
    private boolean allowChat; // 是否允许聊天
    private boolean allowQuestion; //是否允许提问
    /**
     * Kept as text, not a number, so any arithmetic needs the caller to parse it first.
     */
    private String roomBaseUserCount; // 直播间默认用户量

    public boolean getAllow_chat() {
        return allowChat;
    }

    public boolean getAllow_question() {
        return allowQuestion;
    }

    public String getRoom_base_user_count() {
        return roomBaseUserCount;
    }

    public String getSource_type() {
        return sourceType;
    }

    public void setAllow_chat(boolean allowChat) {
        this.allowChat = allowChat;
    }

    public void setAllow_question(boolean allowQuestion) {
        this.allowQuestion = allowQuestion;
    }

    public void setRoom_base_user_count(String roomBaseUserCount) {
        this.roomBaseUserCount = roomBaseUserCount;
    }

    public void setSource_type(String sourceType) {
        this.sourceType = sourceType;
    }
}
