/*
 * Holds one answer to a question, filled either from a live event by the constructor or from a
 * history record by setHistoryAnswer, which read the same data under different key names. Both
 * paths require every key except groupId, which falls back to an empty string, and throw
 * JSONException when one is missing. Most setters return this so calls can be chained. equals and
 * hashCode use the same seven string fields, so answers behave consistently in hash-based
 * collections.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class Answer {

	private String answerUserId;
	private String answerUserName;
	private String content;
	private String questionId;
	private String receiveTime;
	private int isPrivate;// 1 表示私聊， 0表示群聊
	private String userAvatar;
	private String userRole;
	/**
	 * Both parsers set this to "" rather than null when the key is absent; it stays null only on
	 * an object built empty and never set.
	 */
	private String groupId;

	public Answer() {
	}

	/**
	 * Compares the seven string fields, but not isPrivate or groupId. Null fields are equal only
	 * to null fields.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Answer) {
			Answer answer = (Answer) o;
			result = Objects.equals(answer.getAnswerUserId(), getAnswerUserId())
					&& Objects.equals(answer.getAnswerUserName(), getAnswerUserName())
					&& Objects.equals(answer.getContent(), getContent())
					&& Objects.equals(answer.getQuestionId(), getQuestionId())
					&& Objects.equals(answer.getReceiveTime(), getReceiveTime())
					&& Objects.equals(answer.getUserAvatar(), getUserAvatar())
					&& Objects.equals(answer.getUserRole(), getUserRole());
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so two answers differing only in isPrivate or
		// groupId are equal and share a hash code.
		return Objects.hash(answerUserId, answerUserName, content, questionId, receiveTime, userAvatar, userRole);
	}

	public String getAnswerUserId() {
		return answerUserId;
	}

	public String getAnswerUserName() {
		return answerUserName;
	}

	public String getContent() {
		return content;
	}

	public String getGroupId() {
		return groupId;
	}

	public int getIsPrivate() {
		return isPrivate;
	}

	public String getQuestionId() {
		return questionId;
	}

	public String getReceiveTime() {
		return receiveTime;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

	public String getUserRole() {
		return userRole;
	}

	/**
	 * Returns this so calls chain, as in new Answer().setQuestionId(q).setContent(c).
	 */
	public Answer setAnswerUserId(String answerUserId) {
		this.answerUserId = answerUserId;
		return this;
	}

	public Answer setAnswerUserName(String answerUserName) {
		this.answerUserName = answerUserName;
		return this;
	}

	public Answer setContent(String content) {
		this.content = content;
		return this;
	}

	/**
	 * The one setter returning void, so it cannot sit in the middle of a chain.
	 */
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * History records name the question id "encryptId" and the user fields "answerUser*".
	 * A missing required key, isPrivate included, throws JSONException.
	 */
	public void setHistoryAnswer(JSONObject answerJson) throws JSONException {
		// Fields are assigned in this order, so an exception on a later key leaves the earlier
		// fields already overwritten.
		questionId = answerJson.getString("encryptId");
		isPrivate = answerJson.getInt("isPrivate");
		receiveTime = answerJson.getString("time");
		content = answerJson.getString("content");
		answerUserId = answerJson.getString("answerUserId");
		answerUserName = answerJson.getString("answerUserName");
		userAvatar = answerJson.getString("answerUserAvatar");
		userRole = answerJson.getString("answerUserRole");
		if(answerJson.has("groupId")){
			groupId = answerJson.getString("groupId");
		}else{
			groupId = "";
		}
	}

	public Answer setIsPrivate(int isPrivate) {
		this.isPrivate = isPrivate;
		return this;
	}

	public Answer setQuestionId(String questionId) {
		this.questionId = questionId;
		return this;
	}

	public Answer setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
		return this;
	}

	public Answer setUserAvatar(String userAvatar) {
		this.userAvatar = userAvatar;
		return this;
	}

	public Answer setUserRole(String userRole) {
		this.userRole = userRole;
		return this;
	}

	@Override
	public String toString() {
		// Omits groupId, so answers from different groups can print identically.
		StringBuilder sb = new StringBuilder("Answer{");
		sb.append("questionId='").append(questionId).append('\'');
		sb.append(", content='").append(content).append('\'');
		sb.append(", answerUserId='").append(answerUserId).append('\'');
		sb.append(", answerUserName='").append(answerUserName).append('\'');
		sb.append(", receiveTime='").append(receiveTime).append('\'');
		sb.append(", isPrivate=").append(isPrivate);
		sb.append(", userAvatar='").append(userAvatar).append('\'');
		sb.append(", userRole='").append(userRole).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Parses a live event. Any action other than "answer" returns at once without throwing,
	 * leaving every field null or 0. For an answer, the time comes from the outer event and
	 * everything else from its nested value object.
	 */
	public Answer(JSONObject eventData) throws JSONException {
		// A missing action key throws JSONException before the check runs.
		String action = eventData.getString("action");
		if (!"answer".equals(action)) {
			return;
		}
		receiveTime = eventData.getString("time");
		JSONObject answerJson = eventData.getJSONObject("value");
		questionId = answerJson.getString("questionId");
		content = answerJson.getString("content");
		answerUserId = answerJson.getString("userId");
		answerUserName = answerJson.getString("userName");
		isPrivate = answerJson.getInt("isPrivate");
		userAvatar = answerJson.getString("userAvatar");
		userRole = answerJson.getString("userRole");
		if(answerJson.has("groupId")){
			groupId = answerJson.getString("groupId");
		}else{
			groupId = "";
		}
	}
}
