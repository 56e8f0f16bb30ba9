package com.bokecc.common.log.logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats one line per call and hands it to FileLogWriter.
 */
public class LogDispatcher {

    private static final String[] LEVEL_NAMES = {"", "E", "W", "D", "I", "V"};

    /**
     * level is one of LoggerFacade's LEVEL_* (1 ERROR … 5 VERBOSE). The line is
     * "yyyy-MM-dd HH:mm:ss.SSS L/tag: msg".
     */
    public static void dispatch(int level, String tag, String msg) {
        String levelName = level > 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : String.valueOf(level);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileLogWriter.getInstance().enqueue(time + " " + levelName + "/" + tag + ": " + msg);
    }
}
