/*
 * Holds one process-wide engine created by init, storing an application Context and whether the
 * chat socket is secure. getInstance returns null until init runs, and each later init replaces
 * the previous instance.
 */
package com.bokecc.sdk.mobile.push;

import android.content.Context;

/**
 * 推流SDK引擎，使用推流功能前需在Application中调用{@link #init(Context, boolean)}
 */
public class DWPushEngine {

    private static DWPushEngine instance = null;
    private Context mContext;
    private boolean isSecure;

    private DWPushEngine(Context context, boolean isSecure) {
        mContext = context;
        this.isSecure = isSecure;
    }

    /**
     * 初始化推流引擎
     *
     * @param context  上下文
     * @param isSecure 聊天socket是否使用https
     */
    public static void init(Context context, boolean isSecure) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // retained by the static field.
        instance = new DWPushEngine(context.getApplicationContext(), isSecure);
    }

    /**
     * 获取引擎实例，未初始化时返回null
     */
    public static DWPushEngine getInstance() {
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isSecure() {
        return isSecure;
    }
}
