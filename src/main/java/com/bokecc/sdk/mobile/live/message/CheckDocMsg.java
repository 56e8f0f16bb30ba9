/*
 * Event with no fields of its own; created with type 0 and null msg until set.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * 文档播放状态信息 
 *
 */
public class CheckDocMsg extends EventMessage {
	
	public CheckDocMsg() {
		super();
	}
}
