package com.bokecc.sdk.mobile.push.core.listener;

/**
 * RTMP连接状态回调
 */
public interface DWConnectionListener {

    /**
     * @param result 0:连接成功
     */
    void onOpenConnectionResult(int result);

    /**
     * @param errno 9:连接已断开
     */
    void onWriteError(int errno);

    void onCloseConnectionResult(int result);
}
