/*
 * Returns a new ReplayDrawInterface on each call and picks the implementation by whether external
 * storage can be used. getExternalFilesDir returns null when shared storage is not mounted, and in
 * that case the plain handler is chosen.
 */
package com.bokecc.sdk.mobile.live.replay.data;

import android.content.Context;
import android.os.Environment;

/**
 * 回放画笔加载器工厂：有外部文件目录时用带文件缓存的 FileCacheReplayDrawHandler，否则用 ReplayDrawHandler
 */
public class ReplayDrawFactory {

    public static ReplayDrawInterface getRePlayDrawManager(Context context) {
        if (context != null && context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
            return new FileCacheReplayDrawHandler();
        }
        return new ReplayDrawHandler();
    }
}
