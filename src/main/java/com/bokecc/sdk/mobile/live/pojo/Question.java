/*
 * Represents one viewer question, filled from a live question message, from a history record
 * through setHistoryQuestion, or through chained setters. The two JSON paths use different key
 * names for the same fields, and both set groupId to an empty string when it is absent.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class Question {

	private String id;
	private String content;
	private String questionUserId;
	private String questionUserName;
	private String time;
	private String userAvatar;
	/**
	 * Only setHistoryQuestion and setIsPublish change this; a question built from a live message
	 * keeps 0.
	 */
	private int isPublish;
	private String groupId;

	public Question() {
	}

	/**
	 * Only messages whose action is question are parsed, taking time from the outer object and the
	 * other fields from its value object. Any other action leaves every field null, and a missing
	 * action key throws JSONException.
	 */
	public Question(JSONObject jobject) throws JSONException {
		if ("question".equals(jobject.getString("action"))) {
			time = jobject.getString("time");
			jobject = jobject.getJSONObject("value");
			id = jobject.getString("id");
			content = jobject.getString("content");
			questionUserId = jobject.getString("userId");
			questionUserName = jobject.getString("userName");
			userAvatar = jobject.getString("userAvatar");
			if(jobject.has("groupId")) {
				groupId = jobject.getString("groupId");
			} else {
				groupId = "";
			}
		}
	}

	public String getContent() {
		return content;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getId() {
		return id;
	}

	public int getIsPublish() {
		return isPublish;
	}
	
	public String getQuestionUserId() {
		return questionUserId;
	}

	public String getQuestionUserName() {
		return questionUserName;
	}

	public String getTime() {
		return time;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public Question setContent(String content) {
		this.content = content;
		return this;
	}

	public void setGroupId(String qaGroupId) {
		this.groupId = qaGroupId;
	}

	/**
	 * 解析历史问题jsonobject填充question对象
	 * @param object
	 */
	public void setHistoryQuestion(JSONObject object) throws JSONException {
			// The history id comes from encryptId, and time arrives as an integer that becomes its
			// decimal string, so 125 turns into "125".
			id = object.getString("encryptId");
			time = String.valueOf(object.getInt("time"));
			content = object.getString("content");
			questionUserId = object.getString("questionUserId");
			questionUserName = object.getString("questionUserName");
			userAvatar = object.getString("questionUserAvatar");
			if(object.has("isPublish")) {
				isPublish = object.getInt("isPublish");
			}
			if (object.has("groupId")) {
				groupId = object.getString("groupId");
			} else {
				groupId = "";
			}
	}

	public Question setId(String id) {
		this.id = id;
		return this;
	}

	public void setIsPublish(int isPublish) {
		this.isPublish = isPublish;
	}

	public Question setQuestionUserId(String questionUserId) {
		this.questionUserId = questionUserId;
		return this;
	}

	public Question setQuestionUserName(String questionUserName) {
		this.questionUserName = questionUserName;
		return this;
	}

	public Question setTime(String time) {
		this.time = time;
		return this;
	}

	public Question setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
		return this;
	}

	/**
	 * groupId and isPublish are not included in the text.
	 */
	@Override
	public String toString() {
		return "Question{" +
				"id='" + id + '\'' +
				", content='" + content + '\'' +
				", questionUserId='" + questionUserId + '\'' +
				", questionUserName='" + questionUserName + '\'' +
				", time='" + time + '\'' +
				", userAvatar='" + userAvatar + '\'' +
				'}';
	}
}
