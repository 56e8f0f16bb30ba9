package com.bokecc.sdk.mobile.live.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bokecc.common.application.ApplicationData;

/**
 * SDK preferences (session id, user id, room id of the last login) in SharedPreferences of the
 * application that DWLiveEngine.init registered.
 */
public class SPUtil {
    private static final String SP_NAME = "dw_live_sdk";
    private static SPUtil instance;

    public static synchronized SPUtil getInstance() {
        if (instance == null) {
            instance = new SPUtil();
        }
        return instance;
    }

    /**
     * Nothing is stored before the engine is initialised.
     */
    public void put(String key, String value) {
        Context context = ApplicationData.getInstance().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).apply();
    }
}
