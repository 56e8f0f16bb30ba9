/*
 * Single no-argument callback for being kicked out of the live room.
 */
package com.bokecc.sdk.mobile.push.core.listener;

/**
 * 被踢出直播间回调
 */
public interface OnKickOutListener {

    void onKickOut();
}
