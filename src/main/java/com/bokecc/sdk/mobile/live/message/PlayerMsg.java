/*
 * Player event with two codes, 1 for error and 2 for starting preparation, plus optional text.
 */
package com.bokecc.sdk.mobile.live.message;

public class PlayerMsg extends EventMessage {

	public PlayerMsg() {
		super();
	}
	
	public PlayerMsg(int type) {
		super(type);
	}

	public PlayerMsg(int type, String msg) {
		super(type, msg);
	}

	public static final int PLAYER_ERROR = 1;
	
	public static final int START_PREPARE = 2;
}
