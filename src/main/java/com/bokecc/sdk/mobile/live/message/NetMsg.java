/*
 * Network event; its only defined code is NET_CONNECTED, 1, and msg stays null unless given.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * 网络连接状态信息 
 *
 */
public class NetMsg extends EventMessage {
	
	public NetMsg() {
		super();
	}

	public NetMsg(int type) {
		super(type);
	}

	public NetMsg(int type, String msg) {
		super(type, msg);
	}

	public static final int NET_CONNECTED = 1;
	
}
