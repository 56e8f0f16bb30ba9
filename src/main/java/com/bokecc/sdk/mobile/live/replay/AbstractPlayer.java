/*
 * Declares the operations a concrete media player must supply: data source, display surface,
 * asynchronous preparation, transport control, seeking, speed, volume and stream statistics. It
 * also holds the one event listener shared with subclasses. Callers set that listener through the
 * single concrete method, and subclasses can read mPlayerEventListener to report events.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.view.Surface;
import android.view.SurfaceHolder;

public abstract class AbstractPlayer {

    /**
     * Stays null until setPlayerEventListener is called, so code that notifies it has to check for
     * null first.
     */
    protected PlayerEventListener mPlayerEventListener;

    public abstract void initPlayer();

    public abstract void setDataSource(String path);

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setSurface(Surface surface);

    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void reset();

    public abstract boolean isPlaying();

    public abstract void seekTo(long time);

    public abstract void setLooping(boolean isLooping);

    public abstract void setEnableMediaCodec(boolean isEnable);

    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void release();

    public abstract float getSpeed(float speed);

    public abstract void setSpeed(float speed);

    public abstract long getTcpSpeed();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract float getDropFrameRate();

    public abstract void setOptions();

    public abstract int getBufferedPercentage();

    /**
     * Replaces any earlier listener; passing null clears it.
     */
    public void setPlayerEventListener(PlayerEventListener playerEventListener) {
        mPlayerEventListener = playerEventListener;
    }
}
