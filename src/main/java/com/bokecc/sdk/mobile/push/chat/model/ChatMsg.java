/*
 * Mutable holder for one chat message's text and time, both kept as plain strings with no parsing
 * or validation.
 */
package com.bokecc.sdk.mobile.push.chat.model;

/**
 * 聊天消息内容
 */
public class ChatMsg {

    private String msg;
    private String time;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
