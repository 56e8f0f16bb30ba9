/*
 * Parses the result of a submitted practice answer: question id and type, an integer answerResult,
 * and per-option statistics. Every key is required, so a missing one throws JSONException from the
 * constructor.
 */
package com.bokecc.sdk.mobile.live.pojo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeSubmitResultInfo {

	private String id;
	private int type;
	private int answerResult;
	private ArrayList<Option> options;

	public PracticeSubmitResultInfo(JSONObject jobject) throws JSONException {
		id = jobject.getString("id");
		type = jobject.getInt("type");
		answerResult = jobject.getInt("answerResult");

		options = new ArrayList<PracticeSubmitResultInfo.Option>();
		JSONArray optionsArray = jobject.getJSONArray("options");
		for (int i = 0; i < optionsArray.length(); i++) {
			options.add(new Option(optionsArray.getJSONObject(i)));
		}
	}

	public int getAnswerResult() {
		return answerResult;
	}

	public String getId() {
		return id;
	}

	public ArrayList<Option> getOptions() {
		return options;
	}

	public int getType() {
		return type;
	}

	/**
	 * Unlike the statistics option class, id is required here, so an option without id fails the
	 * whole parse.
	 */
	public class Option {

		private String id;
		private int index;
		private int count;
		private String percent;
		private int isCorrect;

		public Option(JSONObject jobject) throws JSONException {
			id = jobject.getString("id");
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
		 * True only when isCorrect is exactly 1.
		 */
		public boolean isCorrect() {
			return isCorrect == 1;
		}

	}

}
