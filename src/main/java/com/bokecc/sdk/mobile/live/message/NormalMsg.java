/*
 * Event subclass with no code constants; callers choose type and msg freely.
 */
package com.bokecc.sdk.mobile.live.message;

public class NormalMsg extends EventMessage {

	public NormalMsg() {
		super();
	}
	
	public NormalMsg(int type) {
		super(type);
	}

	public NormalMsg(int type, String msg) {
		super(type, msg);
	}

}
