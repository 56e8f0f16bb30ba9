/*
 * Base event holding an int type code and optional text; each subclass defines its own code
 * constants, so one number means different things per subclass. The no-argument constructor leaves
 * type 0 and msg null.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * 分发事件信息 
 *
 */
public class EventMessage {
	
	private int type;
	
	private String msg;

	public EventMessage() {
	}

	public String getMsg() {
		return msg;
	}

	public int getType() {
		return type;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setType(int type) {
		this.type = type;
	}

	public EventMessage(int type) {
		this.type = type;
	}

	public EventMessage(int type, String msg) {
		this.type = type;
		this.msg = msg;
	}
	
}
