package com.bokecc.sdk.mobile.live.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Shared worker pool of the SDK. cancel stops a queued or running task (running ones are
 * interrupted); destroy stops all, and the next execute starts a new pool.
 */
public class ThreadPoolManager {
    private static ThreadPoolManager instance;

    private ExecutorService executor;
    private final Map<Runnable, Future<?>> tasks = new ConcurrentHashMap<Runnable, Future<?>>();

    public static synchronized ThreadPoolManager getInstance() {
        if (instance == null) {
            instance = new ThreadPoolManager();
        }
        return instance;
    }

    public synchronized void execute(final Runnable runnable) {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        FutureTask<Object> task = new FutureTask<Object>(runnable, null) {
            @Override
            protected void done() {
                tasks.remove(runnable, this);
            }
        };
        tasks.put(runnable, task);
        executor.execute(task);
    }

    /**
     * Harmless for a task that has finished; a task may call it on itself.
     */
    public void cancel(Runnable runnable) {
        Future<?> future = tasks.remove(runnable);
        if (future != null) {
            future.cancel(true);
        }
    }

    public synchronized void destroy() {
        tasks.clear();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
