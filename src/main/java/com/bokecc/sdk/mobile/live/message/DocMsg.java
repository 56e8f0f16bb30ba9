/*
 * Document event whose type code is read against this class's constants, so code 1 here means load
 * success.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * 文档播放状态信息 
 *
 */
public class DocMsg extends EventMessage {
	
	public DocMsg() {
		super();
	}

	public DocMsg(int type) {
		super(type);
	}

	public DocMsg(int type, String msg) {
		super(type, msg);
	}

	public static final int DP_LOAD_SUCCESS = 1;
}
