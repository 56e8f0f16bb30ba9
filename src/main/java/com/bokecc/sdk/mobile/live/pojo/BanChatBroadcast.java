/*
 * Mutable holder of five user strings: id, name, role, avatar and group. All are null until set
 * through the setters. It does no parsing of its own, so the filling code decides which values
 * appear.
 */
package com.bokecc.sdk.mobile.live.pojo;

public class BanChatBroadcast {

    private String userId;
    private String userName;
    private String userRole;
    private String userAvatar;
    private String groupId;

    public BanChatBroadcast() {
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones shown as null, so partly filled objects can still be
        // logged.
        final StringBuilder sb = new StringBuilder("BanChatBroadcast{");
        sb.append("userId='").append(userId).append('\'');
        sb.append(", userName='").append(userName).append('\'');
        sb.append(", userRole='").append(userRole).append('\'');
        sb.append(", userAvatar='").append(userAvatar).append('\'');
        sb.append(", groupId='").append(groupId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
