/*
 * Single callback that delivers the room's latest user count.
 */
package com.bokecc.sdk.mobile.push.chat.listener;

/**
 * 直播间人数回调
 */
public interface OnChatRoomListener {

    void onRoomUserCountUpdate(int count);
}
