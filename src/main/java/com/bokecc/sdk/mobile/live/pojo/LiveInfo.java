/*
 * Holds a live session's start time as raw text and its duration as an int, both read by the
 * constructor from required keys. A missing key, or a duration that is not numeric, throws
 * JSONException.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveInfo {

	private String liveStartTime;
	private int liveDuration;

	public LiveInfo() {
	}

	public int getLiveDuration() {
		return liveDuration;
	}

	public String getLiveStartTime() {
		return liveStartTime;
	}

	public void setLiveDuration(int liveDuration) {
		this.liveDuration = liveDuration;
	}

	public void setLiveStartTime(String liveStartTime) {
		this.liveStartTime = liveStartTime;
	}

	public LiveInfo(JSONObject liveInfo) throws JSONException {
		liveStartTime = liveInfo.getString("liveStartTime");
		liveDuration = liveInfo.getInt("liveDuration");
	}

}
