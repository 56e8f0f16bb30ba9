/*
 * Holds line settings for replay: a flag to disable video, which stays false unless set, and the
 * ReplayLineParams stored and returned through setReplayLineConfig and getReplayLineConfig, which
 * may be null.
 */
package com.bokecc.sdk.mobile.live.replay.config;

import com.bokecc.sdk.mobile.live.replay.entity.ReplayLineParams;

public class ReplayLineConfig {
    private boolean disableVideo = false;
    
    private ReplayLineParams replayLineParams;
    
    public ReplayLineParams getReplayLineConfig() {
        return replayLineParams;
    }

    public boolean isDisableVideo() {
        return disableVideo;
    }
    
    public void setDisableVideo(boolean disableVideo) {
        this.disableVideo = disableVideo;
    }
    
    public void setReplayLineConfig(ReplayLineParams replayLineParams) {
        this.replayLineParams = replayLineParams;
    }
    
}
