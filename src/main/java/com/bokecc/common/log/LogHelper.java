/*
 * Routes log calls by level: d and v reach Logcat only when debug is enabled, while e, i and w
 * first make sure the log directory exists, then write to xlog when LogConfig.xlogEnabled is set
 * or to LoggerFacade otherwise, with the tag extended by the caller's location. If the directory
 * cannot be created, e, i and w fall back to Logcat, again only in debug.
 */
package com.bokecc.common.log;

import android.text.TextUtils;
import android.util.Log;

import com.bokecc.common.log.logger.LoggerFacade;

public class LogHelper {

	public static void d(final String logTag, final String logMsg) {
		if (LogConfig.debugEnabled) {
			Log.d(logTag, logMsg);
		}
	}

	public static void e(final String logTag, final String logMsg) {
		if (mkdirs()) {
			if (LogConfig.xlogEnabled) {
				XlogHelper.e(callerTag(logTag), logMsg);
			} else {
				LoggerFacade.e(callerTag(logTag), logMsg);
			}
		} else if (LogConfig.debugEnabled) {
			Log.e(logTag, logMsg);
		}
	}

	public static void i(final String logTag, final String logMsg) {
		if (mkdirs()) {
			if (LogConfig.xlogEnabled) {
				XlogHelper.i(callerTag(logTag), logMsg);
			} else {
				LoggerFacade.i(callerTag(logTag), logMsg);
			}
		} else if (LogConfig.debugEnabled) {
			Log.i(logTag, logMsg);
		}
	}

	// Appends the calling class, method and line number to the tag.
	private static String callerTag(final String logTag) {
		try {
			final StackTraceElement stack = (new Throwable()).getStackTrace()[3];
			final String className = stack.getClassName();
			final String tag = String.format("%s.%s(L:%d)", className.substring(className.lastIndexOf(".") + 1),
					stack.getMethodName(), stack.getLineNumber());
			return !TextUtils.isEmpty(logTag) ? logTag + ":" + tag : tag;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logTag;
	}

	private static boolean mkdirs() {
		if (!LogConfig.logDir.exists()) {
			LogConfig.logDir.mkdirs();
		}
		return LogConfig.logDir.exists();
	}

	public static void v(final String logTag, final String logMsg) {
		if (LogConfig.debugEnabled) {
			Log.v(logTag, logMsg);
		}
	}

	public static void w(final String logTag, final String logMsg) {
		if (mkdirs()) {
			if (LogConfig.xlogEnabled) {
				XlogHelper.w(callerTag(logTag), logMsg);
			} else {
				LoggerFacade.w(callerTag(logTag), logMsg);
			}
		} else if (LogConfig.debugEnabled) {
			Log.w(logTag, logMsg);
		}
	}

}
