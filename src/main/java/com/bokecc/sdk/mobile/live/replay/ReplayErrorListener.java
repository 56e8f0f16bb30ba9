package com.bokecc.sdk.mobile.live.replay;

import com.bokecc.sdk.mobile.live.Exception.ErrorCode;

/**
 * Receives replay playback errors as an error code plus a description.
 */
public interface ReplayErrorListener {
	/**
	 * 播放错误时触发
	 * 
	 * @param error 错误码
	 * @param desc 错误描述
	 */
	public void onError(ErrorCode error, String desc);
}
