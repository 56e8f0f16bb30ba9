/*
 * Models one practice question parsed from JSON: id, type, status, publish time, whether the
 * viewer answered, its options and any submitted choices. setData does the parsing, called from
 * the JSON constructor or on an instance built empty, and the two inner classes each read one
 * element of the options or submitRecord arrays. serverTime is never read from JSON and is set
 * separately.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeInfo {

	private String id;
	private int type;
	private int status;
	private String publishTime;
	private boolean answered;
	private ArrayList<Option> options;
	/**
	 * Left at 0 unless the JSON carries isExist; setData does not reset it when the key is
	 * missing, so an earlier value survives a later parse.
	 */
	private int isExist;
	private long serverTime;
	/**
	 * Stays null until a JSON object with submitRecord is parsed.
	 */
	private List<SubmitOption> submitRecord;

	public PracticeInfo() {}

	public PracticeInfo(JSONObject jobject) throws JSONException {
		setData(jobject);
	}
	
	public String getId() {
		return id;
	}
	
	public int getIsExist() {
		return isExist;
	}

	public ArrayList<Option> getOptions() {
		return options;
	}

	public String getPublishTime() {
		return publishTime;
	}

	
	public long getServerTime(){
		return serverTime;
	}
	
	public int getStatus() {
		return status;
	}
	
	public List<SubmitOption> getSubmitRecord() {
		return submitRecord;
	}

	public int getType() {
		return type;
	}
	
	public boolean isAnswered() {
		return answered;
	}

	public void setData(JSONObject jobject) throws JSONException {
		id = jobject.getString("id");
		type = jobject.getInt("type");
		status = jobject.getInt("status");
		publishTime = jobject.getString("publishTime");
		// The JSON key is isAnswered; a missing key throws JSONException.
		answered = jobject.getBoolean("isAnswered");
		if(jobject.has("isExist")) {
			isExist = jobject.getInt("isExist");
		}
		// options is rebuilt on every call, while submitRecord below is created once and later
		// calls append after the records already held.
		options = new ArrayList<PracticeInfo.Option>();
		JSONArray optionsArray = jobject.getJSONArray("options");
		for (int i = 0; i < optionsArray.length(); i++) {
			options.add(new Option(optionsArray.getJSONObject(i)));
		}
		if (jobject.has("submitRecord")) {
			JSONArray submitRecordArray = jobject.getJSONArray("submitRecord");
			if (submitRecord == null) {
				submitRecord = new ArrayList<PracticeInfo.SubmitOption>();
			}
			for (int i = 0; i < submitRecordArray.length(); i++) {
				submitRecord.add(new SubmitOption(submitRecordArray.getJSONObject(i)));
			}
		}
	}
	
	public void setIsExist(int isExist) {
		this.isExist = isExist;
	}
	
	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}
	
	@Override
	public String toString() {
		return "PracticeInfo{" +
				"id='" + id + '\'' +
				", type=" + type +
				", status=" + status +
				", publishTime='" + publishTime + '\'' +
				", isAnswered=" + answered +
				", options=" + options +
				", isExist=" + isExist +
				", serverTime=" + serverTime +
				", submitRecord=" + submitRecord +
				'}';
	}

	/**
	 * A non-static inner class, so each instance is tied to an enclosing PracticeInfo; both
	 * optionId and optionIndex are required keys.
	 */
	public class SubmitOption {
		private String optionId;
		private int optionIndex;

		public SubmitOption(JSONObject jobject) throws JSONException {
			optionId = jobject.getString("optionId");
			optionIndex = jobject.getInt("optionIndex");
		}

		public String getOptionId() {
			return optionId;
		}

		public int getOptionIndex() {
			return optionIndex;
		}

		public void setOptionId(String optionId) {
			this.optionId = optionId;
		}

		public void setOptionIndex(int optionIndex) {
			this.optionIndex = optionIndex;
		}

		@Override
		public String toString() {
			return "SubmitOption{" +
					"optionId='" + optionId + '\'' +
					", optionIndex=" + optionIndex +
					'}';
		}
	}

	public class Option {

		private String id;
		private int index;

		public Option(JSONObject jobject) throws JSONException {
			id = jobject.getString("id");
			index = jobject.getInt("index");
		}

		public String getId() {
			return id;
		}
		
		public int getIndex() {
			return index;
		}

	}

}
