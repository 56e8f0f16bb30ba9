/*
 * Holds one question record from a replay's question data, built by reading fields out of a
 * JSONObject in the constructor and then exposed through getters and setters. Keys that are
 * required make the constructor throw JSONException when absent, while optional keys fall back to
 * defaults, so callers can rely on the required fields being set once construction succeeds.
 */
package com.bokecc.sdk.mobile.live.replay.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayQuestionMsg {
    private String content;
    private int time;
    private String questionUserId;
    private String questionUserName;
    private String questionId;
    private String questionUserAvatar;
    private int isPublish;
    private String groupId;
    /**
     * Key name used both to test for and to read the optional avatar entry, so the check and the
     * read cannot drift apart.
     */
    private String questionUserAvatarStr = "questionUserAvatar";

    /**
     * The keys content, questionUserName, questionUserId, time and encryptId are required:
     * getString or getInt throws JSONException when any is missing, and no partial object is
     * returned.
     */
    public ReplayQuestionMsg(JSONObject object) throws JSONException {
        super();
        this.content = object.getString("content");
        this.questionUserName = object.getString("questionUserName");
        this.questionUserId = object.getString("questionUserId");
        this.time = object.getInt("time");
        // The question id is taken from the JSON key "encryptId", not from a key named after the
        // field.
        this.questionId = object.getString("encryptId");
        // When the avatar key is absent, questionUserAvatar stays null.
        if (object.has(questionUserAvatarStr)) {
            this.questionUserAvatar = object.getString(questionUserAvatarStr);
        }
        // When absent, isPublish keeps the int default 0.
        if (object.has("isPublish")) {
            this.isPublish = object.getInt("isPublish");
        }
        // A missing groupId becomes an empty string rather than null, so getGroupId never returns
        // null for an object built by this constructor.
        if (object.has("groupId")) {
            this.groupId = object.getString("groupId");
        } else {
            this.groupId = "";
        }
    }

    public String getContent() {
        return content;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getIsPublish() {
        return isPublish;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionUserAvatar() {
        return questionUserAvatar;
    }

    public String getQuestionUserId() {
        return questionUserId;
    }

    public String getQuestionUserName() {
        return questionUserName;
    }

    public int getTime() {
        return time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setIsPublish(int isPublish) {
        this.isPublish = isPublish;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setQuestionUserId(String questionUserId) {
        this.questionUserId = questionUserId;
    }

    public void setQuestionUserName(String questionUserName) {
        this.questionUserName = questionUserName;
    }

    public void setTime(int time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Builds a debug string from the fields; groupId is not part of it.
        return "ReplayQuestionMsg{content='" + content + "', time=" + time + ", questionUserId='"
                + questionUserId + "', questionUserName='" + questionUserName + "', questionId='"
                + questionId + "', questionUserAvatar='" + questionUserAvatar + "', isPublish='"
                + isPublish
                + "'}";
    }
}
