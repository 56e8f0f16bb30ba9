/*
 * Abstract base that gives subclasses a settable list of playback lines; the list is null until
 * setLines is called.
 */
package com.bokecc.sdk.mobile.live.replay.config;

import java.util.List;

public abstract class PlayConfig {
    
    // 线路列表
    private List<String> lines;

    public List<String> getLines() {
        return lines;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }
    
}
