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
     * Binds to the first thread that checks and throws on any other; detachThread unbinds.
     */
    public static class ThreadChecker {
        private Thread thread = Thread.currentThread();

        public void checkIsOnValidThread() {
            if (thread == null) {
                thread = Thread.currentThread();
            }
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }

        public void detachThread() {
            thread = null;
        }
    }
}
