/*
 * Checks whether the device reports OpenGL ES 3.0 or higher, reading the device configuration
 * through the context held by DWPushEngine.
 */
package com.bokecc.sdk.mobile.push.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.bokecc.sdk.mobile.push.DWPushEngine;

/**
 * 设备能力检测
 */
public class DeviceUtil {

    /**
     * 磨皮滤镜需要OpenGL ES 3.0及以上
     *
     * @return 是否支持磨皮
     */
    public static boolean isSupportSkinSmooth() {
        ActivityManager manager = (ActivityManager) DWPushEngine.getInstance().getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = manager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor version in the
        // lower 16, so 0x30000 is 3.0; 0x30002 (3.2) passes and 0x20000 (2.0) fails.
        return info != null && info.reqGlEsVersion >= 0x30000;
    }
}
