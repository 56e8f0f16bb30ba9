/*
 * Tracks whether the app is in the foreground by counting started activities across the whole
 * application and logging each transition. The count going from 0 to 1 means entering the
 * foreground, and returning to 0 means going to the background.
 */
package com.bokecc.sdk.mobile.live.replay.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bokecc.sdk.mobile.live.logging.ELog;

/**
 * 监听应用前后台切换：按已启动的Activity数判断应用是否在前台
 */
public class ForegroundCallback implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ForegroundCallback";

    /**
     * Held statically so init registers the callback once per process.
     */
    private static ForegroundCallback instance;

    // 处于started状态的Activity数
    private int startedCount = 0;

    /**
     * 在Application上注册，重复调用只注册一次
     */
    public static void init(Application application) {
        if (instance == null && application != null) {
            instance = new ForegroundCallback();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When switching from activity A to activity B, B starts before A stops, so the count goes
        // 1, 2, 1 and no background log appears.
        if (++startedCount == 1) {
            ELog.i(TAG, "app enter foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when a stop arrives without a counted
        // start, for example for an activity started before init registered the callback.
        if (startedCount > 0 && --startedCount == 0) {
            ELog.i(TAG, "app enter background");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
