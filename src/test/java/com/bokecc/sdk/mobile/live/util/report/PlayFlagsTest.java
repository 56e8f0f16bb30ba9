package com.bokecc.sdk.mobile.live.util.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayFlagsTest {

    @Test
    public void startFlagMeasuresFromTheLastStart() throws Exception {
        PlayStartFlag flag = new PlayStartFlag();
        flag.setReportSuccess(true);
        long before = System.currentTimeMillis();
        flag.startPlay();
        assertTrue(flag.getStartPlayTime() >= before);
        assertFalse(flag.isReportSuccess());
        Thread.sleep(30);
        assertTrue(flag.getPlaySuccessEt() >= 30);
    }

    @Test
    public void bufferIntervalsAddUpExceptAfterASeekAndReleaseClears() throws Exception {
        PlayTimeFlag flag = new PlayTimeFlag();
        flag.bufferStart();
        assertTrue(flag.getStartBufferTime() > 0);
        Thread.sleep(30);
        flag.bufferEnd();
        assertEquals(0, flag.getStartBufferTime());
        flag.bufferEnd(); // no open interval: nothing added
        assertEquals(1, flag.getBufferCount());
        assertTrue(flag.getBufferTime() >= 30);

        long time = flag.getBufferTime();
        flag.setSeek(true);
        flag.bufferStart();
        Thread.sleep(10);
        flag.bufferEnd();
        assertEquals(1, flag.getBufferCount());
        assertEquals(time, flag.getBufferTime());

        flag.release();
        assertEquals(0, flag.getBufferCount());
        assertEquals(0, flag.getBufferTime());
    }
}
