package com.bokecc.common.log;

import java.io.File;

/**
 * Logging switches and the log directory. logDir and logPath name the same directory; both stay
 * null until a caller (FwLog.init) sets them, and LogHelper writes files only after that.
 */
public class LogConfig {
    /** d/v lines, and logcat echo, only when true. */
    public static boolean debugEnabled = false;
    /** File lines go through Mars xlog (XlogHelper) instead of FileLogWriter. */
    public static boolean xlogEnabled = false;
    public static File logDir;
    public static String logPath;

}
