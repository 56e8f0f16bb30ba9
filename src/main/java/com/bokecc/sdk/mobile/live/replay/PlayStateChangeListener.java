/*
 * Callback that receives each new DWReplayPlayer.State of the replay player.
 */
package com.bokecc.sdk.mobile.live.replay;

public interface PlayStateChangeListener
{
	void onPlayStateChange(DWReplayPlayer.State state);
}
