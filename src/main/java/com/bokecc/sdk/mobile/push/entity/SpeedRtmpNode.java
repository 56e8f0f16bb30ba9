/*
 * Mutable record of one node's speed test: index, whether it completed or timed out, whether it is
 * recommended, connect time, description, path, and two mode flags. PushActivity builds its node
 * choice labels from these and appends connectTime only when complete is true.
 */
package com.bokecc.sdk.mobile.push.entity;

/**
 * 测速节点及测速结果
 */
public class SpeedRtmpNode {

    private int index;
    private boolean complete;
    private boolean timeOut;
    private boolean recommend;
    /**
     * PushActivity labels this value in milliseconds and shows it only when complete is true, so
     * it carries no meaning for unfinished tests.
     */
    private long connectTime;
    private String desc;
    private String rtmpPath;
    private boolean NGBMode;
    private boolean spareNode;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getRtmpPath() {
        return rtmpPath;
    }

    public void setRtmpPath(String rtmpPath) {
        this.rtmpPath = rtmpPath;
    }

    public boolean isNGBMode() {
        return NGBMode;
    }

    public void setNGBMode(boolean NGBMode) {
        this.NGBMode = NGBMode;
    }

    public void setSpareNode(boolean spareNode) {
        this.spareNode = spareNode;
    }

}
