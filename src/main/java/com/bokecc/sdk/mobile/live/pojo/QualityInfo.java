/*
 * Describes one stream quality: the app path segment and suffix used to build play URLs, and a
 * description code.
 */
package com.bokecc.sdk.mobile.live.pojo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QualityInfo {
	
	String app;
	String desc;
	String suffix;
	
	public QualityInfo(JSONObject jobject) throws JSONException {
		app = jobject.getString("app");
		desc = jobject.getString("desc");
		suffix = jobject.getString("suffix");
	}

	public String getApp() {
		return app;
	}
	
	/**
	 * Maps the three known codes, ignoring case, to display labels; any other value, empty or
	 * null, is returned unchanged, while toString returns the raw code.
	 */
	public String getDesc() {
		if(!TextUtils.isEmpty(desc) && desc.equalsIgnoreCase("res_quality_original")){
			return "原画";
		} else if(!TextUtils.isEmpty(desc) && desc.equalsIgnoreCase("res_quality_normal")){
			return "高清";
		} else if(!TextUtils.isEmpty(desc) && desc.equalsIgnoreCase("res_quality_low")){
			return "流畅";
		}
		return desc;
	}
	
	public String getSuffix() {
		return suffix;
	}
	
	@Override
	public String toString() {
		return desc;
	}
}
