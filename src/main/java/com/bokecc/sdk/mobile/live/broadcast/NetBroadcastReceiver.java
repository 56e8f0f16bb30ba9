/*
 * Turns connectivity broadcasts into an SDK-internal event: when the network is available, it
 * posts NetMsg.NET_CONNECTED on the shared CCEventBus.
 */
package com.bokecc.sdk.mobile.live.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.NetMsg;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;

/**
 * 网络状态广播接收者：网络恢复连接时在 CCEventBus 上发送 NetMsg(NET_CONNECTED)
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NetBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores null intents and any action other than CONNECTIVITY_ACTION.
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // 只在网络可用时通知，断网不发送消息
        if (NetworkUtils.isNetworkAvailable(context)) {
            ELog.i(TAG, "network connected");
            // Each connectivity broadcast received while the network is available posts a new
            // message.
            CCEventBus.getDefault().post(new NetMsg(NetMsg.NET_CONNECTED));
        }
    }
}
