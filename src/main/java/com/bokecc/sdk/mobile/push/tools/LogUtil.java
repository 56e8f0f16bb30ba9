package com.bokecc.sdk.mobile.push.tools;

import android.util.Log;

/**
 * 推流SDK调试日志（branch helpers owns the full version; this one only writes to logcat until it is merged）
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
