package com.bokecc.sdk.mobile.live.logging;

import android.util.Log;

import com.bokecc.common.log.LogConfig;
import com.bokecc.common.log.LogHelper;

/**
 * SDK logger. Once FwLog.init has set the log directory, lines go through LogHelper (file or
 * xlog, tag extended with the caller); before that, to logcat. The Class overloads use the
 * simple class name as the tag. Each method calls LogHelper directly, because LogHelper reads
 * the caller from a fixed stack depth.
 */
public class ELog {

    public static void d(String tag, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.d(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.w(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.e(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void d(Class<?> cls, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.d(cls.getSimpleName(), msg);
        } else {
            Log.d(cls.getSimpleName(), msg);
        }
    }

    public static void i(Class<?> cls, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.i(cls.getSimpleName(), msg);
        } else {
            Log.i(cls.getSimpleName(), msg);
        }
    }

    public static void e(Class<?> cls, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.e(cls.getSimpleName(), msg);
        } else {
            Log.e(cls.getSimpleName(), msg);
        }
    }

    public static void v(Class<?> cls, String msg) {
        if (LogConfig.logDir != null) {
            LogHelper.v(cls.getSimpleName(), msg);
        } else {
            Log.v(cls.getSimpleName(), msg);
        }
    }
}
