/*
 * Events the player wrapper forwards from the native player: errors, info codes, completion,
 * buffering percent, seek completion, preparation and video sizes.
 */
package com.bokecc.sdk.mobile.live.replay;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface PlayerEventListener {
    void onError(int errorCode);

    void onInfo(int what, int extra);

    void onCompletion();

    void onBufferUpdate(int percentage);

    void onSeekComplete(IMediaPlayer iMediaPlayer);

    void onPrepared();

    void onVideoSizeChanged(int videoWidth, int videoHeight);
}
