package com.bokecc.dwlivedemo;

import android.app.Application;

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
    }
}
