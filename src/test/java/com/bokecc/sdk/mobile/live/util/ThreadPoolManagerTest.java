package com.bokecc.sdk.mobile.live.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ThreadPoolManagerTest {

    @Test
    public void cancelInterruptsARunningTaskAndThePoolWorksAfterDestroy() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch interrupted = new CountDownLatch(1);
        Runnable longTask = new Runnable() {
            @Override
            public void run() {
                started.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
            }
        };
        ThreadPoolManager.getInstance().execute(longTask);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        ThreadPoolManager.getInstance().cancel(longTask);
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));

        ThreadPoolManager.getInstance().destroy();
        final CountDownLatch ran = new CountDownLatch(1);
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // a task cancelling itself when done, as the SDK's tasks do
                ThreadPoolManager.getInstance().cancel(this);
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
