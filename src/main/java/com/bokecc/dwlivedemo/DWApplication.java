/*
 * Application that starts both SDKs in onCreate: the push engine every time, the live engine only
 * while DWLiveEngine has no instance yet.
 */
package com.bokecc.dwlivedemo;

import android.app.Application;

import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.push.DWPushEngine;

/**
 * Demo的Application，初始化SDK
 */
public class DWApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 推流SDK，聊天socket使用https
        DWPushEngine.init(this, true);
        // 直播观看SDK；引擎每个进程只初始化一次（测试宿主会在同一进程中多次创建Application）
        if (DWLiveEngine.getInstance() == null) {
            DWLiveEngine.init(this);
        }
    }
}
