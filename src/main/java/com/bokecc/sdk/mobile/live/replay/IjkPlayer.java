/*
 * Adapts an IjkMediaPlayer to the AbstractPlayer interface used by the replay code. initPlayer
 * must run before any other call, because it creates the native player, applies the options and
 * registers the callback listeners that every other method relies on. Native callbacks are
 * forwarded to mPlayerEventListener, and control calls that hit an IllegalStateException are
 * reported to it as error -1. The looping and media codec choices are kept in fields so reset can
 * restore them on the cleared player. release hands the player to a background thread.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.util.ThreadUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkPlayer extends AbstractPlayer {
	/**
	 * Chooses between the two native log levels passed in initPlayer; with its initial true value
	 * the first branch is taken.
	 */
	private boolean debugLog = true;

	/**
	 * Created by initPlayer; every getter and control method dereferences it, so none of them may
	 * run before initPlayer.
	 */
	private IjkMediaPlayer mediaPlayer;
	/**
	 * Last value given to setLooping, applied again by reset after mediaPlayer.reset().
	 */
	private boolean looping;
	/**
	 * Holds the last percent reported by the buffering callback, and stays 0 until the first
	 * update arrives, also after a reset.
	 */
	private int bufferedPercentage;

	@Override
	public int getBufferedPercentage() {
		return this.bufferedPercentage;
	}

	@Override
	public long getCurrentPosition() {
		return this.mediaPlayer.getCurrentPosition();
	}

	@Override
	public float getDropFrameRate() {
		return this.mediaPlayer.getDropFrameRate();
	}

	@Override
	public long getDuration() {
		return this.mediaPlayer.getDuration();
	}

	@Override
	public float getSpeed(float speed) {
		return this.mediaPlayer.getSpeed(speed);
	}

	@Override
	public long getTcpSpeed() {
		return this.mediaPlayer.getTcpSpeed();
	}

	@Override
	public int getVideoHeight() {
		return this.mediaPlayer.getVideoHeight();
	}

	@Override
	public int getVideoWidth() {
		return this.mediaPlayer.getVideoWidth();
	}

	/**
	 * Forwards the native error code to mPlayerEventListener, ignoring extra, and returns true so
	 * the error counts as handled.
	 */
	private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer iMediaPlayer, int err, int extra) {
			if (mPlayerEventListener != null) {
				mPlayerEventListener.onError(err);
			}

			return true;
		}
	};

	private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(IMediaPlayer iMediaPlayer) {
			if (mPlayerEventListener != null) {
				mPlayerEventListener.onCompletion();
			}
		}
	};
	/**
	 * Passes info events through unchanged; returning true marks them as handled.
	 */
	private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
			if (mPlayerEventListener != null) {
				mPlayerEventListener.onInfo(what, extra);
			}

			return true;
		}
	};
	/**
	 * Forwards each percent to the event listener and then stores it for getBufferedPercentage, so
	 * the value is kept even when no listener is set.
	 */
	private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
			if (mPlayerEventListener != null) {
				mPlayerEventListener.onBufferUpdate(percent);
			}
			bufferedPercentage = percent;
		}
	};

	private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(IMediaPlayer iMediaPlayer) {
			if (mPlayerEventListener != null) {
				mPlayerEventListener.onPrepared();
			}
		}
	};
	private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(IMediaPlayer iMediaPlayer) {
			if (mPlayerEventListener != null) {
				mPlayerEventListener.onSeekComplete(iMediaPlayer);
			}
		}
	};
	/**
	 * Ignores the sizes passed in and reads them back from the player; the listener hears only of
	 * sizes where both width and height are non-zero, so a 0x720 update is dropped.
	 */
	private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int newWidth, int newHeight, int sarNum, int sarDen) {
			int width = iMediaPlayer.getVideoWidth();
			int height = iMediaPlayer.getVideoHeight();
			if (width != 0 && height != 0) {
				if (mPlayerEventListener != null) {
					mPlayerEventListener.onVideoSizeChanged(width, height);
				}
			}
		}
	};

	/**
	 * Reports whether android.media.MediaCodecList can be loaded by reflection, and any exception
	 * from the lookup yields false. The result is logged and computed again on every setOptions
	 * call, including each reset.
	 */
	private boolean isMediaCodecSupported() {
		boolean isHardcode;
		try {
			@SuppressWarnings("rawtypes")
			Class aClass = Class.forName("android.media.MediaCodecList");
			ELog.e("ijkplayer", "aClass.getName() = " + aClass.getName());
			isHardcode = true;
		} catch (Exception e) {
			e.printStackTrace();
			isHardcode = false;
		}

		Log.e("ijkplayer", "isHardcode = " + isHardcode);
		return isHardcode;
	}

	@Override
	public void initPlayer() {
		// Created here so release can call checkIsOnValidThread on it; calling release before
		// initPlayer would fail on the null field.
		this.threadChecker = new ThreadUtils.ThreadChecker();

		this.mediaPlayer = new IjkMediaPlayer();
		if (debugLog) {
			IjkMediaPlayer.native_setLogLevel(4);
		} else {
			IjkMediaPlayer.native_setLogLevel(8);
		}

		// Options are applied right after the player is built and before any data source is set.
		setOptions();

		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		this.mediaPlayer.setOnErrorListener(this.errorListener);

		this.mediaPlayer.setOnCompletionListener(this.completionListener);

		this.mediaPlayer.setOnInfoListener(this.infoListener);

		this.mediaPlayer.setOnBufferingUpdateListener(this.bufferingUpdateListener);

		this.mediaPlayer.setOnPreparedListener(this.preparedListener);

		// Native invoke requests are answered with true and otherwise ignored.
		this.mediaPlayer.setOnNativeInvokeListener(new IjkMediaPlayer.OnNativeInvokeListener() {

			@Override
			public boolean onNativeInvoke(int what, Bundle args) {
				return true;
			}
		});

		this.mediaPlayer.setOnSeekCompleteListener(this.seekCompleteListener);

		this.mediaPlayer.setOnVideoSizeChangedListener(this.videoSizeChangedListener);
	}

	@Override
	public boolean isPlaying() {
		return this.mediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		// Like start, stop, seekTo and prepareAsync, an IllegalStateException from the native call
		// becomes onError(-1) instead of being thrown to the caller.
		try {
			this.mediaPlayer.pause();
		} catch (IllegalStateException e) {
			mPlayerEventListener.onError(-1);
		}
	}

	@Override
	public void prepareAsync() {
		try {
			this.mediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			mPlayerEventListener.onError(-1);
		}
	}

	private ThreadUtils.ThreadChecker threadChecker;

	@Override
	public void release() {
		// The thread check comes first; the native release then runs on a PlayerReleaseThread, so
		// the calling thread does not wait for it.
		this.threadChecker.checkIsOnValidThread();
		new PlayerReleaseThread(this.mediaPlayer).start();
	}

	@Override
	public void reset() {
		// After the native reset, the size listener, looping and options are applied again from
		// stored fields. setOptions runs before setEnableMediaCodec, so the stored codec flag
		// overrides the mediacodec=1 that setOptions may set.
		this.mediaPlayer.reset();
		// Cleared so getBufferedPercentage does not keep reporting the previous source's buffer.
		this.bufferedPercentage = 0;
		this.mediaPlayer.setOnVideoSizeChangedListener(this.videoSizeChangedListener);
		this.mediaPlayer.setLooping(this.looping);
		setOptions();
		setEnableMediaCodec(this.mediaCodecEnabled);
	}

	@Override
	public void seekTo(long timeMillis) {
		try {
			this.mediaPlayer.seekTo((int) timeMillis);
		} catch (IllegalStateException e) {
			mPlayerEventListener.onError(-1);
		}
	}

	@Override
	public void setDataSource(String uri) {
		try {
			this.mediaPlayer.setDataSource(uri);
		} catch (Exception e) {
			// Catches any Exception, not only IllegalStateException, so I/O failures from
			// setDataSource are also reported as -1.
			mPlayerEventListener.onError(-1);
		}
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
		this.mediaPlayer.setDisplay(holder);
	}

	private boolean mediaCodecEnabled;

	@Override
	public void setEnableMediaCodec(boolean enable) {
		// Stored so reset can reapply it; all four mediacodec options are set to 1 when enabled
		// and to 0 when disabled.
		this.mediaCodecEnabled = enable;
		this.mediaPlayer.setOption(4, "mediacodec", enable ? 1 : 0);
		this.mediaPlayer.setOption(4, "mediacodec-auto-rotate", enable ? 1 : 0);
		this.mediaPlayer.setOption(4, "mediacodec-handle-resolution-change", enable ? 1 : 0);
		this.mediaPlayer.setOption(4, "mediacodec-hevc", enable ? 1 : 0);
	}

	@Override
	public void setLooping(boolean looping) {
		this.looping = looping;
		this.mediaPlayer.setLooping(looping);
	}

	@Override
	public void setOptions() {
		// Turns on mediacodec whenever the class check passes, regardless of mediaCodecEnabled;
		// during reset the following setEnableMediaCodec call overwrites this choice.
		if (isMediaCodecSupported()) {
			this.mediaPlayer.setOption(4, "mediacodec", 1);
		}
		this.mediaPlayer.setOption(4, "soundtouch", 1);

		this.mediaPlayer.setOption(4, "enable-accurate-seek", 1);
		this.mediaPlayer.setOption(1, "dns_cache_clear", 1);
		mediaPlayer.setOption(4, "reconnect", 1);
		mediaPlayer.setOption(1, "max_cached_duration", 3000);
		mediaPlayer.setOption(1, "fflags", "fastseek");

		this.mediaPlayer.setOption(4, "framedrop", 5L);
	}
	@Override
	public void setSpeed(float speed) {
		this.mediaPlayer.setSpeed(speed);
	}

	@Override
	public void setSurface(Surface surface) {
		this.mediaPlayer.setSurface(surface);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		this.mediaPlayer.setVolume(leftVolume, rightVolume);
	}

	@Override
	public void start() {
		try {
			this.mediaPlayer.start();
		} catch (IllegalStateException e) {
			mPlayerEventListener.onError(-1);
		}
	}

	@Override
	public void stop() {
		try {
			this.mediaPlayer.stop();
		} catch (IllegalStateException e) {
			mPlayerEventListener.onError(-1);
		}
	}

	/**
	 * Takes the player passed in and detaches its error, completion, info, buffering, prepared and
	 * size listeners before releasing it, so those callbacks stop reaching the wrapper. Any
	 * exception is printed instead of rethrown.
	 */
	static class PlayerReleaseThread extends Thread {
		private IjkMediaPlayer player;

		PlayerReleaseThread(IjkMediaPlayer player) {
			this.player = player;
		}

		@Override
		public void run() {
			try {
				player.setOnErrorListener(null);
				player.setOnCompletionListener(null);
				player.setOnInfoListener(null);
				player.setOnBufferingUpdateListener(null);
				player.setOnPreparedListener(null);
				player.setOnVideoSizeChangedListener(null);
				player.release();
				ELog.i("IjiPlayer", "player ReleaseThread end");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
