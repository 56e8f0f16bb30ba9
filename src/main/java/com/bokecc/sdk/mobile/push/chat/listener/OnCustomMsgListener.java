/*
 * Single callback that receives a custom message as a raw string for the app to interpret.
 */
package com.bokecc.sdk.mobile.push.chat.listener;

/**
 * 自定义消息回调
 */
public interface OnCustomMsgListener {

    void onReceived(String msg);
}
