/*
 * Mutable holder for the values a viewer supplies to log in to a live room: room and account ids,
 * viewer name and token, custom UA and info, and group id. It has only the default constructor and
 * setters with no checks, so every field is null until its setter is called. Callers must fill
 * whatever the login needs before passing the object on.
 */
package com.bokecc.sdk.mobile.live.pojo;

public class LoginInfo {
    // 直播间ID
    private String roomId;

    // 账号id
    private String userId;

    // 观看人昵称
    private String viewerName;

    // 观看人token
    private String viewerToken;

    // 观看人自定义UA
    private String viewerCustomUa;

    // 观看人自定义信息
    private String viewerCustomInfo;

    // 观看人所在分组
    private String groupId;

    public String getGroupId() {
        return groupId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getUserId() {
        return userId;
    }

    public String getViewerCustomInfo() {
        return viewerCustomInfo;
    }

    public String getViewerCustomUa() {
        return viewerCustomUa;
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

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setViewerCustomInfo(String viewerCustomInfo) {
        this.viewerCustomInfo = viewerCustomInfo;
    }

    public void setViewerCustomUa(String viewerCustomUa) {
        this.viewerCustomUa = viewerCustomUa;
    }

    public void setViewerName(String viewerName) {
        this.viewerName = viewerName;
    }

    /**
     * The token is stored exactly as given, with no trimming or validation.
     */
    public void setViewerToken(String viewerToken) {
        this.viewerToken = viewerToken;
    }

}
