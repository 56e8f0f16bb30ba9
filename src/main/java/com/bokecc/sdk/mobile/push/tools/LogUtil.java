/*
 * Sends info, error and debug messages to LogHelper once LogConfig.logDir is set, and to Android's
 * logcat otherwise. The choice is made on every call, so setting or clearing the directory takes
 * effect with the next message.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.util.Log;

import com.bokecc.common.log.LogConfig;
import com.bokecc.common.log.LogHelper;

/**
 * Push SDK log helper: through LogHelper once the log directory is set, else to logcat.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.d(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }
}
