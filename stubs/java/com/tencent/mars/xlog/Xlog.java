// Stand-in for Tencent Mars' com.tencent.mars.xlog.Xlog (native log appender), minimal copy in branch helpers
// until branch standins brings its own: appenderOpen opens <logDir>/<namePrefix>_<yyyyMMdd>.xlog for appending
// and every line is written as "[level][time][tag] message".
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {
    private static Writer writer;
    private static boolean consoleLogOpen;

    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir,
                                                 String namePrefix, int cacheDays, String pubKey) {
        File dir = new File(logDir);
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            writer = new FileWriter(new File(dir, namePrefix + "_" + day + ".xlog"), true);
        } catch (IOException e) {
            writer = null;
        }
    }

    public static synchronized void setConsoleLogOpen(boolean isOpen) {
        consoleLogOpen = isOpen;
    }

    private static synchronized void write(String level, String tag, String log) {
        if (consoleLogOpen) {
            android.util.Log.i(tag, log);
        }
        if (writer == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            writer.write("[" + level + "][" + time + "][" + tag + "] " + log + "\n");
            writer.flush();
        } catch (IOException e) {
            android.util.Log.e("Xlog", "write failed: " + e);
        }
    }

    @Override
    public void logI(String tag, String log) {
        write("I", tag, log);
    }

    @Override
    public void logW(String tag, String log) {
        write("W", tag, log);
    }

    @Override
    public void logE(String tag, String log) {
        write("E", tag, log);
    }

    @Override
    public void appenderFlush(boolean isSync) {
    }

    @Override
    public synchronized void appenderClose() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                android.util.Log.e("Xlog", "close failed: " + e);
            }
            writer = null;
        }
    }
}
