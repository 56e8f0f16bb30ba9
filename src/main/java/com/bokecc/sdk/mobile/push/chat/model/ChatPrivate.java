/*
 * Mutable bundle of a private message with its sender and recipient. It pairs the same ChatUser
 * and ChatMsg types that OnChatMsgListener.onReceivedPrivate receives as separate arguments.
 */
package com.bokecc.sdk.mobile.push.chat.model;

/**
 * 私聊消息
 */
public class ChatPrivate {

    private ChatUser from;
    private ChatUser to;
    private ChatMsg msg;

    public ChatUser getFrom() {
        return from;
    }

    public void setFrom(ChatUser from) {
        this.from = from;
    }

    public ChatUser getTo() {
        return to;
    }

    public void setTo(ChatUser to) {
        this.to = to;
    }

    public ChatMsg getMsg() {
        return msg;
    }

    public void setMsg(ChatMsg msg) {
        this.msg = msg;
    }
}
