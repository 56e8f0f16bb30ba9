/*
 * Caches the host app's version name in a static field after the first lookup, so later calls
 * return it without touching the Context.
 */
package com.bokecc.sdk.mobile.live.util.report;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The host app's version name, read once from the PackageManager.
 */
public class Versions {
    /**
     * Null means not yet looked up. A failed lookup stores an empty string, so failures are cached
     * too.
     */
    private static String name;

    /**
     * Synchronized so that concurrent first calls perform a single lookup. If versionName itself
     * is null, the lookup repeats on the next call.
     */
    public static synchronized String name(Context context) {
        if (name == null) {
            try {
                name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                name = "";
            }
        }
        return name;
    }
}
