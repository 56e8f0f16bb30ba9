/*
 * Writes three version entries into a caller's request parameter map. The live and replay entry
 * points both delegate to one private helper, so they add identical entries.
 */
package com.bokecc.sdk.mobile.live.util;

import com.bokecc.sdk.mobile.live.DWLiveEngine;

import java.util.Map;

/**
 * Adds the SDK version to login requests: sdkversion = DWLiveEngine.VERSION, sdkminor =
 * DWLiveEngine.MINOR, platform = "android".
 */
public class VersionReportHelper {

    public static void appendLiveVersionInfo(Map<String, String> params) {
        appendVersionInfo(params);
    }

    public static void appendReplayVersionInfo(Map<String, String> params) {
        appendVersionInfo(params);
    }

    /**
     * Replaces any existing values under these keys. The map must be non-null and mutable, or put
     * throws.
     */
    private static void appendVersionInfo(Map<String, String> params) {
        params.put("sdkversion", DWLiveEngine.VERSION);
        params.put("sdkminor", DWLiveEngine.MINOR);
        params.put("platform", "android");
    }
}
