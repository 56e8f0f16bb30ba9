package com.bokecc.sdk.mobile.push.logging;

import com.bokecc.sdk.mobile.push.tools.LogUtil;

/**
 * Push SDK logger under the name DWPushSession also uses: the same as LogUtil.
 */
public class ELog {

    public static void i(String tag, String msg) {
        LogUtil.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        LogUtil.e(tag, msg);
    }
}
