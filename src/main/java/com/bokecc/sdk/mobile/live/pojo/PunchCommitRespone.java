/*
 * Holds the outcome of a check-in submission as two flags, success and repeat, both false until
 * set.
 */
package com.bokecc.sdk.mobile.live.pojo;

/**
 * 签到提交返回数据
 */
public class PunchCommitRespone {

	private boolean success;
	private boolean repeat;

	public boolean isRepeat() {
		return repeat;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
