/*
 * Error event carrying one of three failure codes, 1 to 3, plus optional text; these numbers
 * repeat in other EventMessage subclasses, so class and code are read together.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * 错误信息
 *
 */
public class ErrorMsg extends EventMessage {
	
	public ErrorMsg() {
		super();
	}

	public ErrorMsg(int type) {
		super(type);
	}

	public ErrorMsg(int type, String msg) {
		super(type, msg);
	}

	public static final int DP_LOAD_FAILED = 1;
	
	public static final int GET_DOC_PAGE_INFO_FAILED = 2;
	
	public static final int DATA_PARSE_FAILED = 3;
	
}
