package com.bokecc.sdk.mobile.live.logging;

import android.content.Context;

import com.bokecc.common.log.LogConfig;
import com.bokecc.common.log.XlogHelper;

import java.io.File;

/**
 * Turns on file logging for ELog: the log directory is "<app files dir>/cclog" (external files
 * dir when there is one). With LogConfig.xlogEnabled set by the app beforehand, the xlog appender
 * is opened there too.
 */
public class FwLog {

    public static void init(Context context, String sdkVersion) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "cclog");
        LogConfig.logDir = dir;
        LogConfig.logPath = dir.getAbsolutePath();
        if (LogConfig.xlogEnabled) {
            XlogHelper.init();
        }
        ELog.i("FwLog", "log init, sdk version:" + sdkVersion + ", path:" + LogConfig.logPath);
    }
}
