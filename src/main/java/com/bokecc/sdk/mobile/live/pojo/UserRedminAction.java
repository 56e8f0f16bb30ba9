/*
 * Carries one notice that a user entered or left, together with that user's identity, group,
 * client types and the prefix and suffix text for the notice. Every field starts as null and is
 * set only through setters. Nothing is validated, so any combination of fields may be present when
 * it is read.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.List;

/**
 * 用户行为数据对象
 */
public class UserRedminAction {

    /**
     * Only two values exist, and getType returns null until setType is called.
     */
    public enum ActionType{
        HDUSER_IN_REMIND, // 进入提醒
        HDUSER_OUT_REMIND, // 退出提醒
    }

    private String userId; // 用户id
    private String userName; // 用户名称
    private String userRole; // 用户角色
    private String userAvatar; // 用户头像
    private String groupId; // 用户分组id
    private String prefixContent; // 前缀内容
    private String suffixContent; // 尾部内容
    private List<Integer> clientType; // 用户终端
    private ActionType type; // 用户行为

    public List<Integer> getClientType() {
        return clientType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getPrefixContent() {
        return prefixContent;
    }

    public String getSuffixContent() {
        return suffixContent;
    }

    public ActionType getType() {
        return type;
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

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getClientType.
     */
    public void setClientType(List<Integer> clientType) {
        this.clientType = clientType;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setPrefixContent(String prefixContent) {
        this.prefixContent = prefixContent;
    }

    public void setSuffixContent(String suffixContent) {
        this.suffixContent = suffixContent;
    }

    public void setType(ActionType type) {
        this.type = type;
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
}
