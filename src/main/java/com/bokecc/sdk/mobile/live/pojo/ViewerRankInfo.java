/*
 * Holds one viewer's ranking entry: id, name and accumulated viewing time. The constructor sets
 * all three together, and setters can change each one afterwards.
 */
package com.bokecc.sdk.mobile.live.pojo;

public class ViewerRankInfo {

    // 观看人id
    private String viewerId;

    // 观看人名字
    private String viewerName;

    // 观看人累计时长
    private int costTime;

    /**
     * Values are stored as given, with no null checks on the strings and no range check on
     * costTime.
     */
    public ViewerRankInfo(String viewerId, String viewerName, int costTime) {
        this.viewerId = viewerId;
        this.viewerName = viewerName;
        this.costTime = costTime;
    }

    public int getCostTime() {
        return costTime;
    }

    public String getViewerId() {
        return viewerId;
    }

    public String getViewerName() {
        return viewerName;
    }

    public void setCostTime(int costTime) {
        this.costTime = costTime;
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
    }

    public void setViewerName(String viewerName) {
        this.viewerName = viewerName;
    }

}
