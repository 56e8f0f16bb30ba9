// Stand-in for Tencent Mars' com.tencent.mars.xlog.Xlog (native mmap/compressed log appender): appenderOpen
// opens <logDir>/<namePrefix>_<yyyyMMdd>.xlog for appending (plain text, one line per entry:
// "[level][yyyy-MM-dd HH:mm:ss.SSS][tag] message"), lines below the level are dropped, the console echo goes to
// logcat, flush writes the buffer out, close closes the file.
package com.tencent.mars.xlog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {
    private static final int LEVEL_INFO = 2;
    private static final int LEVEL_WARNING = 3;
    private static final int LEVEL_ERROR = 4;

    private static Writer writer;
    private static int level;
    private static boolean consoleLogOpen;

    /**
     * @param level    lowest level written (0 verbose, 1 debug, 2 info, 3 warning, 4 error)
     * @param mode     0 async, 1 sync (every line is flushed)
     * @param cacheDir not used: lines are buffered in memory, not in an mmap cache file
     */
    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir,
                                                 String namePrefix, int cacheDays, String pubKey) {
        closeWriter();
        Xlog.level = level;
        Xlog.syncMode = mode == 1;
        File dir = new File(logDir);
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(dir, namePrefix + "_" + day + ".xlog"), true), StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.e("Xlog", "appenderOpen failed: " + e);
            writer = null;
        }
    }

    private static boolean syncMode;

    public static synchronized void setConsoleLogOpen(boolean isOpen) {
        consoleLogOpen = isOpen;
    }

    private static synchronized void write(int lineLevel, String levelName, String tag, String log) {
        if (lineLevel < level) {
            return;
        }
        if (consoleLogOpen) {
            android.util.Log.println(lineLevel == LEVEL_ERROR ? android.util.Log.ERROR
                    : lineLevel == LEVEL_WARNING ? android.util.Log.WARN : android.util.Log.INFO, tag, log);
        }
        if (writer == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            writer.write("[" + levelName + "][" + time + "][" + tag + "] " + log + "\n");
            if (syncMode) {
                writer.flush();
            }
        } catch (IOException e) {
            android.util.Log.e("Xlog", "write failed: " + e);
        }
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                android.util.Log.e("Xlog", "close failed: " + e);
            }
            writer = null;
        }
    }

    @Override
    public void logI(String tag, String log) {
        write(LEVEL_INFO, "I", tag, log);
    }

    @Override
    public void logW(String tag, String log) {
        write(LEVEL_WARNING, "W", tag, log);
    }

    @Override
    public void logE(String tag, String log) {
        write(LEVEL_ERROR, "E", tag, log);
    }

    @Override
    public void appenderFlush(boolean isSync) {
        synchronized (Xlog.class) {
            if (writer != null) {
                try {
                    writer.flush();
                } catch (IOException e) {
                    android.util.Log.e("Xlog", "flush failed: " + e);
                }
            }
        }
    }

    @Override
    public void appenderClose() {
        synchronized (Xlog.class) {
            closeWriter();
        }
    }
}
