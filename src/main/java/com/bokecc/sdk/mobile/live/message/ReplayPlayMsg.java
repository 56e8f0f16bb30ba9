/*
 * Event that carries a replay position for retrying playback; the position is fixed at
 * construction.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * 回放重试信息：从给定位置重建播放器并继续播放
 */
public class ReplayPlayMsg extends EventMessage {

	private long retryPosition;

	public ReplayPlayMsg(long retryPosition) {
		super();
		this.retryPosition = retryPosition;
	}

	public long getRetryPosition() {
		return retryPosition;
	}
}
