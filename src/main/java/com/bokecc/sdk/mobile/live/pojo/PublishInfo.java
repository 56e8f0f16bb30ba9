/*
 * Reads optional publishing details from JSON; either key may be absent, leaving its field null.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishInfo {
	
	/**
	 * A boxed Boolean, so a missing isMobileDeviceType stays null, distinct from an explicit
	 * false.
	 */
	private Boolean mobileDeviceType;
	private String resolution;
	
	public PublishInfo(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has("isMobileDeviceType")) {
			mobileDeviceType = jsonObject.getBoolean("isMobileDeviceType");
		}
		if (jsonObject.has("resolution")) {
			resolution = jsonObject.getString("resolution");
		}
	}
	
	public Boolean getMobileDeviceType() {
		return mobileDeviceType;
	}
	
	public String getResolution() {
		return resolution;
	}

}
