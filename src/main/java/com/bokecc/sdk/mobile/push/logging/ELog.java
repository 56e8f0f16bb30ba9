package com.bokecc.sdk.mobile.push.logging;

import android.util.Log;

/**
 * 推流SDK日志（branch helpers owns the full version; this one only writes to logcat until it is merged）
 */
public class ELog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
