/*
 * Timer event built only from a type code: 1 starts, 2 stops.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * 回放当前观看时间信息
 *
 */
public class ReplayTimerMsg extends EventMessage {
	
	public ReplayTimerMsg(int type) {
		super(type);
	}

	public static final int TIMER_START = 1;
	
	public static final int TIMER_STOP = 2;
}
