package com.bokecc.sdk.mobile.live.util;

import android.os.Looper;

/**
 * Thread checks.
 */
public class ThreadUtils {

    /**
     * Throws IllegalStateException when not called on the main looper thread.
     */
    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /**
     * Bound to the thread that creates it; checkIsOnValidThread throws on any other.
     */
    public static class ThreadChecker {
        private final Thread thread = Thread.currentThread();

        public void checkIsOnValidThread() {
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }
    }
}
