/*
 * Holds one chat message and fills it from three JSON shapes. The constructor reads live messages
 * with lowercase keys, setHistoryChat reads history records with camel-case keys and content in
 * place of msg, and setPrivateAnswer reads private replies keyed by fromuserid and fromusername.
 * Each path requires its own core keys and supplies defaults for some others. None clears the
 * fields it does not touch, so reusing a filled object keeps leftover values such as chatId or
 * status.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

	private String userId;
	private String userName;
	private String message;
	private String time;
	/**
	 * Set only by the constructor and setPrivateAnswer; setHistoryChat leaves it as it was, false
	 * on a new object, and no plain setter exists.
	 */
	private boolean isPublic;
	private String chatId;
	private String avatar;
	private String userRole;
	/**
	 * Keeps its previous value, 0 on a new object, whenever a parse finds no role key.
	 */
	private int classRole;
	private String groupId;
	private String userCustomMark;
	private String status;
	/**
	 * Not read from any JSON here; only setPrivIndex changes it.
	 */
	private int privIndex;

	public ChatMessage() {
	}

	public String getAvatar() {
		return avatar;
	}

	public String getChatId() {
		return chatId;
	}

	public int getClassRole() {
		return classRole;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getMessage() {
		return message;
	}

	public int getPrivIndex() {
		return privIndex;
	}

	public String getStatus() {
		return status;
	}

	public String getTime() {
		return time;
	}

	public String getUserCustomMark() {
		return userCustomMark;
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

	public boolean isPublic() {
		return isPublic;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public void setClassRole(int classRole) {
		this.classRole = classRole;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	/**
	 * History shape: userId, userName, content, userAvatar, time and userRole are required.
	 * chatId, role, userCustomMark, groupId and status are optional.
	 */
	public void setHistoryChat(JSONObject msgJsonObj) throws JSONException {
		if (msgJsonObj.has("chatId")) {
			chatId = msgJsonObj.getString("chatId");
		} else {
			chatId = "";
		}
		userId = msgJsonObj.getString("userId");
		userName = msgJsonObj.getString("userName");
		message = msgJsonObj.getString("content");
		avatar = msgJsonObj.getString("userAvatar");
		time = msgJsonObj.getString("time");
		userRole = msgJsonObj.getString("userRole");
		if (msgJsonObj.has("role")) {
			classRole = msgJsonObj.getInt("role");
		}
		// Reset before the optional read, so a mark from an earlier parse on this object is not
		// kept.
		userCustomMark = "";
		if (msgJsonObj.has("userCustomMark")) {
			userCustomMark = msgJsonObj.getString("userCustomMark");
		}
		if (msgJsonObj.has("groupId")) {
			groupId = msgJsonObj.getString("groupId");
		} else {
			groupId = "";
		}
		// A missing status becomes the string "0", the same default the constructor uses.
		if (msgJsonObj.has("status")) {
			status = msgJsonObj.getString("status");
		} else {
			status = "0";
		}
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPrivIndex(int privIndex) {
		this.privIndex = privIndex;
	}

	/**
	 * Private reply shape: from-user id and name, msg and time are required. Avatar, user role and
	 * class role are read only when present and otherwise keep prior values. chatId, status and
	 * userCustomMark are never touched.
	 */
	public void setPrivateAnswer(JSONObject msgJsonObj, boolean isPublic) throws JSONException {
		userId = msgJsonObj.getString("fromuserid");
		userName = msgJsonObj.getString("fromusername");
		message = msgJsonObj.getString("msg");
		time = msgJsonObj.getString("time");
		this.isPublic = isPublic;
		if (msgJsonObj.has("useravatar")) {
			avatar = msgJsonObj.getString("useravatar");
		}
		if (msgJsonObj.has("fromuserrole")) {
			userRole = msgJsonObj.getString("fromuserrole");
		}
		if (msgJsonObj.has("role")) {
			classRole = msgJsonObj.getInt("role");
		}
		if (msgJsonObj.has("groupId")) {
			groupId = msgJsonObj.getString("groupId");
		} else {
			groupId = "";
		}
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setUserCustomMark(String userCustomMark) {
		this.userCustomMark = userCustomMark;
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
		// Prints only id, name, text and time, and labels time as currentTime.
		final StringBuilder sb = new StringBuilder("ChatMessage{");
		sb.append("userId='").append(userId).append('\'');
		sb.append(", userName='").append(userName).append('\'');
		sb.append(", message='").append(message).append('\'');
		sb.append(", currentTime='").append(time).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Live shape: userid, username, msg and time are required. A missing avatar or user role stays
	 * null, whereas setHistoryChat requires both.
	 */
	public ChatMessage(JSONObject msgJsonObj, boolean isPublic) throws JSONException {
		userId = msgJsonObj.getString("userid");
		userName = msgJsonObj.getString("username");
		message = msgJsonObj.getString("msg");
		time = msgJsonObj.getString("time");
		this.isPublic = isPublic;
		if (msgJsonObj.has("chatId")) {
			chatId = msgJsonObj.getString("chatId");
		} else {
			chatId = "";
		}
		if (msgJsonObj.has("useravatar")) {
			avatar = msgJsonObj.getString("useravatar");
		}
		if (msgJsonObj.has("userrole")) {
			userRole = msgJsonObj.getString("userrole");
		}
		if (msgJsonObj.has("role")) {
			classRole = msgJsonObj.getInt("role");
		}
		if (msgJsonObj.has("groupId")) {
			groupId = msgJsonObj.getString("groupId");
		} else {
			groupId = "";
		}
		userCustomMark = "";
		// Live messages use the key usercustommark, while history records use userCustomMark.
		if (msgJsonObj.has("usercustommark")) {
			userCustomMark = msgJsonObj.getString("usercustommark");
		}
		if (msgJsonObj.has("status")) {
			status = msgJsonObj.getString("status");
		} else {
			status = "0";
		}
	}

}
