/*
 * Parses the answer statistics of one practice question from JSON: how many answered, how many
 * were right, the rate as the server sent it, and one OptionStatis per element of options. Every
 * key except stopTime and each option's id is required, so a missing one makes the constructor
 * throw JSONException. stopTime stays 0 when absent and can be set later.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeStatisInfo {

	private String id;
	private int type;
	private int status;
	private int answerPersonNum;
	private int correctPersonNum;
	/**
	 * Kept as the string received; it is not computed from the two person counts.
	 */
	private String correctRate;
	private int stopTime;
	private ArrayList<OptionStatis> optionStatis;

	public PracticeStatisInfo(JSONObject jobject) throws JSONException {
		id = jobject.getString("id");
		type = jobject.getInt("type");
		status = jobject.getInt("status");
		answerPersonNum = jobject.getInt("answerPersonNum");
		correctPersonNum = jobject.getInt("correctPersonNum");
		correctRate = jobject.getString("correctRate");
		if (jobject.has("stopTime")) {
			stopTime = jobject.getInt("stopTime");
		}
		JSONArray optionsArray = jobject.getJSONArray("options");
		optionStatis = new ArrayList<PracticeStatisInfo.OptionStatis>();
		for (int i = 0; i < optionsArray.length(); i++) {
			optionStatis.add(new OptionStatis(optionsArray.getJSONObject(i)));
		}
	}

	public int getAnswerPersonNum() {
		return answerPersonNum;
	}

	public int getCorrectPersonNum() {
		return correctPersonNum;
	}

	public String getCorrectRate() {
		return correctRate;
	}

	public String getId() {
		return id;
	}

	public ArrayList<OptionStatis> getOptionStatis() {
		return optionStatis;
	}

	public int getStatus() {
		return status;
	}
	
	public int getStopTime() {
		return stopTime;
	}
	
	public int getType() {
		return type;
	}
	
	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}

	@Override
	public String toString() {
		return "PracticeStatisInfo{id='" + id + "', type=" + type + ", status=" + status + ", answerPersonNum="
				+ answerPersonNum + ", correctPersonNum=" + correctPersonNum + ", correctRate='" + correctRate
				+ "', optionStatis=" + optionStatis + "}";
	}

	public class OptionStatis {

		private String id;
		private int index;
		private int count;
		private String percent;
		private int isCorrect;

		public OptionStatis(JSONObject jobject) throws JSONException {
			// optString with a null fallback makes a missing id yield null instead of throwing,
			// unlike every other key here.
			id = jobject.optString("id", null);
			index = jobject.getInt("index");
			count = jobject.getInt("count");
			percent = jobject.getString("percent");
			isCorrect = jobject.getInt("isCorrect");
		}

		public int getCount() {
			return count;
		}

		public String getId() {
			return id;
		}

		public int getIndex() {
			return index;
		}

		public String getPercent() {
			return percent;
		}

		/**
		 * Only the value 1 counts as correct; 0, 2 or any other number gives false.
		 */
		public boolean isCorrect() {
			return isCorrect == 1;
		}

		@Override
		public String toString() {
			return "OptionStatis{" +
					"id='" + id + '\'' +
					", index=" + index +
					", count=" + count +
					", percent='" + percent + '\'' +
					", isCorrect=" + isCorrect +
					'}';
		}
	}

}
