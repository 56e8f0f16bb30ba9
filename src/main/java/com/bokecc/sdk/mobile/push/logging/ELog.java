package com.bokecc.sdk.mobile.push.logging;

import android.util.Log;

import com.bokecc.common.log.LogConfig;
import com.bokecc.common.log.LogHelper;

/**
 * Push SDK logger: through LogHelper once the log directory is set, else to logcat.
 */
public class ELog {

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
}
