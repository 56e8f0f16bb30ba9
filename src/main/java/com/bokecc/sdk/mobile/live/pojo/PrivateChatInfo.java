/*
 * Carries one private chat message between two users, built from a JSON message or through chained
 * setters, and can turn itself back into a JSON string. Both parsing and serializing catch
 * JSONException and log it under the class name as tag instead of throwing.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateChatInfo {

	private String fromUserId;
	private String fromUserName;
	private String fromUserRole;
	private String fromUserAvatar;
	private String toUserId;
	private String toUserName;
	private String msg;
	private String time;
	
	String tag = PrivateChatInfo.class.getSimpleName();

	public PrivateChatInfo() {}
	
	/**
	 * Keys are read in order and the first failure stops the rest, so a missing touserid leaves
	 * toUserId, msg, toUserName, fromUserAvatar and time null while the sender id, name and role
	 * already read stay set.
	 */
	public PrivateChatInfo(JSONObject jobject) {
		try {
			fromUserId = jobject.getString("fromuserid");
			fromUserName = jobject.getString("fromusername");
			// optString gives an empty string when fromuserrole is absent, so once this line runs
			// the role is not null.
			fromUserRole = jobject.optString("fromuserrole");
			toUserId = jobject.getString("touserid");
			msg = jobject.getString("msg");
			if (jobject.has("tousername")) {
				toUserName = jobject.getString("tousername");
			}
			if (jobject.has("fromuseravatar")) {
				fromUserAvatar = jobject.getString("fromuseravatar");
			}
			time = jobject.getString("time");
		} catch (JSONException e) {
			Log.e(tag, e.getLocalizedMessage());
		}
	}
	
	public String getFormUserAvatar() {
		return fromUserAvatar;
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public String getFromUserRole() {
		return fromUserRole;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Null fields are not written, since JSONObject.put with a null value removes the key; the
	 * method returns null only when a JSONException is caught.
	 */
	public String getPrivateChatJsonStr() {
		try {
			JSONObject chatObject = new JSONObject();
			chatObject.put("fromuserid", fromUserId);
			chatObject.put("fromusername", fromUserName);
			chatObject.put("fromuserrole", fromUserRole);
			chatObject.put("fromuseravatar", fromUserAvatar);
			chatObject.put("touserid", toUserId);
			chatObject.put("msg", msg);
			chatObject.put("time", time);
			return chatObject.toString();
		} catch (JSONException e) {
			Log.e(tag, e.getLocalizedMessage());
			return null;
		}
	}

	public String getTime() {
		return time;
	}

	public String getToUserId() {
		return toUserId;
	}

	public String getToUserName() {
		return toUserName;
	}
	
	public void setFormUserAvatar(String fromUserAvatar) {
		this.fromUserAvatar = fromUserAvatar;
	}

	/**
	 * The setters return this so calls can be chained; setFormUserAvatar alone returns void.
	 */
	public PrivateChatInfo setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
		return this;
	}

	public PrivateChatInfo setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
		return this;
	}
	
	public PrivateChatInfo setFromUserRole(String fromUserRole) {
		this.fromUserRole = fromUserRole;
		return this;
	}
	
	public PrivateChatInfo setMsg(String msg) {
		this.msg = msg;
		return this;
	}

	public PrivateChatInfo setTime(String time) {
		this.time = time;
		return this;
	}

	public PrivateChatInfo setToUserId(String toUserId) {
		this.toUserId = toUserId;
		return this;
	}

	public PrivateChatInfo setToUserName(String toUserName) {
		this.toUserName = toUserName;
		return this;
	}

}
