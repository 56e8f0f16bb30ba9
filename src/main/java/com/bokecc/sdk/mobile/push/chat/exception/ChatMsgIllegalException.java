/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.bokecc.sdk.mobile.push.chat.exception;

/**
 * 聊天消息不合法（为空或超长）
 */
public class ChatMsgIllegalException extends Exception {

    public ChatMsgIllegalException(String msg) {
        super(msg);
    }
}
