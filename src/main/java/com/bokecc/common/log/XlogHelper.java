/*
 * Wraps the xlog library: init loads its native libraries and opens a file appender at
 * LogConfig.logPath, the level methods write through it, and flush and onTerminate flush and close
 * that appender. Each method first looks the class up with Class.forName, and an exception there
 * is printed; the level methods then send the message to Logcat instead. Writing, flushing and
 * closing happen only while LogConfig.xlogEnabled is set.
 */
package com.bokecc.common.log;

public class XlogHelper {

	private final static String XLOG_CLASS_NAME = "com.tencent.mars.xlog.Xlog";

	public static void init() {
		try {
			final Class<?> xlogClass = Class.forName(XLOG_CLASS_NAME);
			if (null != xlogClass) {
				System.loadLibrary("c++_shared");
				System.loadLibrary("marsxlog");
				// Both branches open the appender with the same arguments; they differ only in
				// whether entries are also echoed to the console.
				if (LogConfig.debugEnabled) {
					com.tencent.mars.xlog.Xlog.appenderOpen(1, 0, "", LogConfig.logPath, "bokecc", 0, "");
					com.tencent.mars.xlog.Xlog.setConsoleLogOpen(true);
				} else {
					com.tencent.mars.xlog.Xlog.appenderOpen(1, 0, "", LogConfig.logPath, "bokecc", 0, "");
					com.tencent.mars.xlog.Xlog.setConsoleLogOpen(false);
				}
				// Installs Xlog as the implementation behind the static Log calls that the other
				// methods here use.
				com.tencent.mars.xlog.Log.setLogImp(new com.tencent.mars.xlog.Xlog());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void flush() {
		try {
			if (LogConfig.xlogEnabled) {
				final Class<?> xlogClass = Class.forName(XLOG_CLASS_NAME);
				if (null != xlogClass) {
					com.tencent.mars.xlog.Log.appenderFlush(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void i(final String logTag, final String logMsg) {
		try {
			if (LogConfig.xlogEnabled) {
				final Class<?> xlogClass = Class.forName(XLOG_CLASS_NAME);
				if (null != xlogClass) {
					com.tencent.mars.xlog.Log.i(logTag, logMsg);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when xlog is disabled or the lookup threw; the early return above keeps a
		// message from being logged twice.
		android.util.Log.i(logTag, logMsg);
	}

	public static void onTerminate() {
		try {
			if (LogConfig.xlogEnabled) {
				final Class<?> xlogClass = Class.forName(XLOG_CLASS_NAME);
				if (null != xlogClass) {
					com.tencent.mars.xlog.Log.appenderClose();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void w(final String logTag, final String logMsg) {
		try {
			if (LogConfig.xlogEnabled) {
				final Class<?> xlogClass = Class.forName(XLOG_CLASS_NAME);
				if (null != xlogClass) {
					com.tencent.mars.xlog.Log.w(logTag, logMsg);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		android.util.Log.w(logTag, logMsg);
	}

	public static void e(final String logTag, final String logMsg) {
		try {
			if (LogConfig.xlogEnabled) {
				final Class<?> xlogClass = Class.forName(XLOG_CLASS_NAME);
				if (null != xlogClass) {
					com.tencent.mars.xlog.Log.e(logTag, logMsg);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		android.util.Log.e(logTag, logMsg);
	}

}
