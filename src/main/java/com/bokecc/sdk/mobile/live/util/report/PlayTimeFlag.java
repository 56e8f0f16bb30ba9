package com.bokecc.sdk.mobile.live.util.report;

/**
 * Buffering (stall) time and count of one heartbeat slice. A buffering that follows a seek is
 * caused by the seek, not by the network, and is not counted.
 */
public class PlayTimeFlag {
    private long startBufferTime;
    private long bufferTime;
    private long bufferCount;
    private boolean seek;

    /**
     * Opens a buffering interval now, unless one is open.
     */
    public void bufferStart() {
        if (startBufferTime <= 0) {
            startBufferTime = System.currentTimeMillis();
        }
    }

    /**
     * Closes the open interval and adds it to the time and count; after a seek it is dropped.
     */
    public void bufferEnd() {
        if (startBufferTime <= 0) {
            return;
        }
        if (seek) {
            seek = false;
        } else {
            bufferTime += System.currentTimeMillis() - startBufferTime;
            bufferCount++;
        }
        startBufferTime = 0;
    }

    /**
     * Epoch ms when the open interval began; 0 when not buffering.
     */
    public long getStartBufferTime() {
        return startBufferTime;
    }

    public long getBufferTime() {
        return bufferTime;
    }

    public long getBufferCount() {
        return bufferCount;
    }

    public void setSeek(boolean seek) {
        this.seek = seek;
    }

    /**
     * Resets time, count, the open interval and the seek mark.
     */
    public void release() {
        startBufferTime = 0;
        bufferTime = 0;
        bufferCount = 0;
        seek = false;
    }
}
