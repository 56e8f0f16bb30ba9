/*
 * Replay event holding an int type and a string payload, without extending EventMessage. The
 * constants give type codes 1 to 3, but the setters accept any int.
 */
package com.bokecc.sdk.mobile.live.message;

public class DWReplayMsg {

	public static final int REPLAY_ERROR = 1;
	public static final int ON_GET_PLAY_URL_SUCCESS = 2;
	public static final int ON_GET_LOCAL_URL_SUCCESS = 3;

	private int type;
	private String data;

	public DWReplayMsg() {
	}

	public String getData() {
		return data;
	}

	public int getType() {
		return type;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setType(int type) {
		this.type = type;
	}

	public DWReplayMsg(int type, String data) {
		this.type = type;
		this.data = data;
	}
}
