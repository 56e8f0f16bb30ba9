/*
 * Chat delivery callbacks. Public messages carry the sender; private ones also carry the
 * recipient. isFromSelf marks messages sent by the local user, and onError receives a text
 * description.
 */
package com.bokecc.sdk.mobile.push.chat.listener;

import com.bokecc.sdk.mobile.push.chat.model.ChatMsg;
import com.bokecc.sdk.mobile.push.chat.model.ChatUser;

/**
 * 聊天消息回调
 */
public interface OnChatMsgListener {

    void onReceivedPublic(ChatUser from, ChatMsg msg, boolean isFromSelf);

    void onReceivedPrivate(ChatUser from, ChatUser to, ChatMsg msg, boolean isFromSelf);

    void onError(String errorMsg);
}
