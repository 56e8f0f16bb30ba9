/*
 * Mutable description of a chat participant: id, display name, role and avatar, all stored as
 * strings without validation. ChatPublic and ChatPrivate refer to it as sender or recipient.
 */
package com.bokecc.sdk.mobile.push.chat.model;

/**
 * 聊天用户
 */
public class ChatUser {

    private String userId;
    private String userName;
    /**
     * The role is an opaque string; no values are checked or mapped here.
     */
    private String userRole;
    private String userAvatar;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }
}
