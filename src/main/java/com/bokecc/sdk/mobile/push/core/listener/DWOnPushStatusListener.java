/*
 * Push lifecycle callbacks: failure with a message, success, disconnect, reconnect, close with a
 * reason code, a live id from configuration, and stream status snapshots.
 */
package com.bokecc.sdk.mobile.push.core.listener;

import com.bokecc.sdk.mobile.push.entity.LiveCurrentInfo;

/**
 * 推流状态回调
 */
public interface DWOnPushStatusListener {

    void onFailed(String errorMsg);

    void onSuccessed();

    void onDisconnected();

    /**
     * @param action 0:主动停止推流 1:心跳无响应停止
     */
    void onClosed(int action);

    void onReconnect();

    void onConfigMessage(String liveId);

    void onCurrentInfo(LiveCurrentInfo info);
}
