/*
 * Mutable holder for the values a viewer supplies to log in to a replay: room, live and record
 * ids, viewer name and token, group id and user id. It has only the default constructor and
 * setters with no checks, so each field stays null until set. Callers must fill whatever the login
 * needs before passing the object on.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

public class ReplayLoginInfo {
    // 直播间ID
    private String roomId;

    // 直播ID
    private String liveId;

    // 回放ID
    private String recordId;

    // 观看人昵称
    private String viewerName;

    // 观看人token
    private String viewerToken;

    // 分组id
    private String groupId;

    // 用户id
    private String userId;

    public String getGroupId() {
        return groupId;
    }

    public String getLiveId() {
        return liveId;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public String getViewerName() {
        return viewerName;
    }

    public String getViewerToken() {
        return viewerToken;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setLiveId(String liveId) {
        this.liveId = liveId;
    }

    /**
     * The record id and the live id are separate fields; setting one does not affect the other.
     */
    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setViewerName(String viewerName) {
        this.viewerName = viewerName;
    }

    public void setViewerToken(String viewerToken) {
        this.viewerToken = viewerToken;
    }

}
