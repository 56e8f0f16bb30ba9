package com.bokecc.sdk.mobile.live.util;

import android.content.Context;

/**
 * Device information.
 */
public class DevicesUtil {

    /**
     * The screen width in pixels.
     */
    public static int getDeviceScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
