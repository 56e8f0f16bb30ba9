/*
 * Playback event with codes 1 to 4; only a type constructor exists, so msg stays null until
 * setMsg.
 */
package com.bokecc.sdk.mobile.live.message;

/**
 * 播放状态信息 
 *
 */
public class PlayMessage extends EventMessage {

	public PlayMessage(int type) {
		super(type);
	}

	public static final int PLAYER_ERROR = 1;
	
	public static final int NETWORK_ERROR = 2;
	
	public static final int PLAYER_COMPLETE = 3;
	
	/**
	 * 视频缓冲超时
	 */
	public static final int BUFFER_TIMEOUT = 4;
}
