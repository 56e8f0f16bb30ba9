/*
 * Mutable bundle of a public message and its sender, with no recipient, matching the arguments of
 * OnChatMsgListener.onReceivedPublic.
 */
package com.bokecc.sdk.mobile.push.chat.model;

/**
 * 公共聊天消息
 */
public class ChatPublic {

    private ChatUser from;
    private ChatMsg msg;

    public ChatUser getFrom() {
        return from;
    }

    public void setFrom(ChatUser from) {
        this.from = from;
    }

    public ChatMsg getMsg() {
        return msg;
    }

    public void setMsg(ChatMsg msg) {
        this.msg = msg;
    }
}
