/*
 * Holds one answer in a replay Q&A, built from a JSON object, and also acts as the comparator that
 * orders answers by time. The constructor requires content, answerUserName, answerUserId and time,
 * throwing JSONException if any is missing, and reads avatar, role and groupId only when they are
 * present. A no-argument instance serves as the comparator, as for the answer set in ReplayQAMsg.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答案信息
 */
public class ReplayAnswerMsg implements Comparator<ReplayAnswerMsg> {
    private String content;
    private int time;
    private String userName;
    private String userId;
    private String userAvatar;
    private String userRole;
    /**
     * JSON key names kept in instance fields for the optional avatar and role.
     */
    private String userAvatarStr = "answerUserAvatar";
    private String userRoleStr = "answerUserRole";
    private String groupId;

    public ReplayAnswerMsg() {}

    public ReplayAnswerMsg(JSONObject jsonObject) throws JSONException {
        this.content = jsonObject.getString("content");
        this.userName = jsonObject.getString("answerUserName");
        this.userId = jsonObject.getString("answerUserId");
        this.time =jsonObject.getInt("time");
        if (jsonObject.has(userAvatarStr)){
            this.userAvatar = jsonObject.getString(userAvatarStr);
        }
        if (jsonObject.has(userRoleStr)){
            this.userRole = jsonObject.getString(userRoleStr);
        }
        if (jsonObject.has("groupId")){
            this.groupId = jsonObject.getString("groupId");
        }else {
            // A missing groupId becomes an empty string rather than null.
            this.groupId = "";
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserRole() {
        return userRole;
    }

    @Override
    public String toString() {
        return "ReplayAnswerMsg{" +
                "content='" + content + '\'' +
                ", time=" + time +
                ", userName='" + userName + '\'' +
                ", userId='" + userId + '\'' +
                ", userAvatar='" + userAvatar + '\'' +
                ", userRole='" + userRole + '\'' +
                '}';
    }

    @Override
    public int compare(ReplayAnswerMsg o1, ReplayAnswerMsg o2) {
        // Equal times return 1 instead of 0, so a TreeSet using this comparator keeps every answer
        // sharing a time rather than dropping it as a duplicate; times 5 and 5 give 1, 3 and 7
        // give -1, and 7 and 3 give 1.
        Integer from = o1.getTime();
        Integer to = o2.getTime();
        if (from.equals(to)){
            return 1;
        }
        return from.compareTo(to);
    }
}
