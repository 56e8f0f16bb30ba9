/*
 * Reads an int action code and a string id from an event object; both keys are required.
 */
package com.bokecc.sdk.mobile.live.pojo;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadCastAction {

	private int action;
	private String id;

	public BroadCastAction(JSONObject eventData) throws JSONException {
		// Passing through String.valueOf accepts the code as a number or a numeric string: 3 and
		// "3" both give 3. A value like "3.5" throws NumberFormatException.
		action = Integer.parseInt(String.valueOf(eventData.get("action")));
		id = eventData.getString("id");
	}

	public int getAction() {
		return action;
	}

	public String getId() {
		return id;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setId(String id) {
		this.id = id;
	}

}
