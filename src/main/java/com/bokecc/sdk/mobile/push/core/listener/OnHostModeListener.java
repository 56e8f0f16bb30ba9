/*
 * Host-mode events: whether this user is the main speaker, and signals to start or end publishing.
 */
package com.bokecc.sdk.mobile.push.core.listener;

/**
 * 主持人模式事件回调
 */
public interface OnHostModeListener {

    void setMainSpeaker(boolean isMainSpeaker);

    void publishStream();

    void endStream();
}
