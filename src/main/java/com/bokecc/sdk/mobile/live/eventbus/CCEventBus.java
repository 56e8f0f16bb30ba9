/*
 * Holds one process-wide EventBus instance, separate from EventBus.getDefault, so the SDK's events
 * stay apart from the app's.
 */
package com.bokecc.sdk.mobile.live.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * SDK 内部事件总线：greenrobot EventBus 的一个独立实例。
 */
public class CCEventBus extends EventBus {

    private static final CCEventBus DEFAULT = new CCEventBus();

    public static CCEventBus getDefault() {
        return DEFAULT;
    }
}
