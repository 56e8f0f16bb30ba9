/*
 * Wraps an IjkMediaPlayer for live playback and adds play-state tracking, automatic retry on
 * errors, playback-speed control based on the audio cache, and start, heartbeat and statistics
 * reports. The caller's prepared, info and error listeners are wrapped, so each callback first
 * updates state, timing flags and reports, then delegates. A main-looper Handler runs two
 * self-rescheduling messages: what 1 polls TCP speed every second, and what 2 sends a heartbeat
 * report every 60 seconds. Once prepared, a java.util.Timer ticks each second on its own thread;
 * reloads, restarts and timeouts it triggers are posted back to the Handler. The expected order is
 * to construct, set listeners, data source and surface, call prepareAsync, then stop and release
 * or call destroyPlayer.
 */
package com.bokecc.sdk.mobile.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.PlayInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.ReportHelper;
import com.bokecc.sdk.mobile.live.util.report.PlayStartFlag;
import com.bokecc.sdk.mobile.live.util.report.PlayTimeFlag;
import com.bokecc.sdk.mobile.live.util.report.ReportLogUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnInfoListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener;
import tv.danmaku.ijk.media.player.IMediaPlayer.OnVideoSizeChangedListener;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 直播播放器，封装了Ijk播放器的方法，添加了少许逻辑。
 *
 */
public class DWLivePlayer {

	private static final String TAG = "DWLivePlayer";

	/**
	 * Error code the speed-control timer passes to the wrapped error listener after loading
	 * persists while offline. The error wrapper forwards this code straight to the caller's
	 * listener, with no retry or report.
	 */
	public static int MEDIA_ERROR_TIMEOUT = -110;

	// 真正负责播放视频的类
	private IjkMediaPlayer mediaPlayer;
	/**
	 * Supplies userid, roomid, liveid, upid and viewerid to the report threads and the timer. It
	 * is set by initStatisticsParams and set to null by release.
	 */
	private Map<String, String> statisticsParams;

	private DWLiveListener liveListener;
	// 播放状态，为了记录当前播放器运行的情况。
	private PlayState state = PlayState.IDLE;
	// Video or sound(audioOnly)
	private DWLive.PlayMode playMode = DWLive.PlayMode.VIDEO;
	// 当前播放地址索引
	private int currentSourceIndex = 0;
	/**
	 * Host list indexed by currentSourceIndex, used for report URLs and retries. RetryTask calls
	 * advanceSourceIndex only when this is non-null.
	 */
	private PlayInfo playInfo;
	// 当前清晰度索引
	private int qualityIndex;
	// 播放出错的时候是否自动重试
	private boolean retryEnabled = true;
	// 播放出错的时候最多自动重试3次
	private int retryCount = 0;
	/**
	 * At most one retry is pending at a time: each error removes the previous task before posting
	 * a new one, and release removes it as well.
	 */
	private RetryTask retryTask;
	/**
	 * Holds the buffer time and buffer count for the current heartbeat slice. It is released at
	 * most state changes so each slice starts from zero.
	 */
	private PlayTimeFlag playTimeFlag;
	/**
	 * Tracks whether audio and video rendering have started and whether start success has already
	 * been reported.
	 */
	private PlayStartFlag playStartFlag;

	private Surface surface;

	/**
	 * Incremented once per heartbeat message and sent with each heartbeat. Only
	 * resetHeartbeatCount sets it back to zero.
	 */
	private int heartbeatCount = 0;

	/**
	 * False from prepareAsync until onPrepared. The error wrapper sends first-play failure reports
	 * only while this is false.
	 */
	private boolean prepared;

	// 统计首次播放数据
	private boolean firstPlay;

	// 上下文对象，用于判断网络状况
	private Context context;

	/**
	 * Kept so the speed-control timer can raise MEDIA_ERROR_TIMEOUT through the same wrapper. It
	 * stays null until setOnErrorListener is called.
	 */
	private ErrorListenerWrapper errorListener;

	/**
	 * Both message kinds reschedule themselves, so each loop keeps running until its what code is
	 * removed from the queue.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				if (speedListener != null && mediaPlayer != null) {
					float speed = mediaPlayer.getTcpSpeed();
					speed = speed * 1000 / 1000;
					speedListener.onBufferSpeed(speed);
				}
				// Rescheduled even when no speed listener is set. Polling stops only when stop,
				// release, reset, prepareAsync or the error wrapper removes message 1; pause does
				// not remove it.
				handler.sendEmptyMessageDelayed(1, 1000);
				break;
			case 2:
				++heartbeatCount;
				// A stall in progress is closed before the report so it counts in this slice. It
				// is reopened after the release below so it carries into the next slice.
				boolean isBuffering = playTimeFlag.getStartBufferTime() > 0;
				if (isBuffering) {
					playTimeFlag.bufferEnd();
				}

				// Uses the current host's URL only when the index is inside the host list;
				// otherwise the URL is an empty string.
				String curUrl = (playInfo == null
						|| playInfo.getHost(true) == null || playInfo.getHost(
						true).size() <= currentSourceIndex) ? "" : playInfo
						.getHost(true).get(currentSourceIndex).getUrl();
                // The stream-state field is sent as 0 once DWLive marks the stream ended, and as 1
                // otherwise.
                ReportLogUtils.getInstance().reportHeartbeat(curUrl, playTimeFlag.getBufferTime(),playTimeFlag.getBufferCount()
                        ,heartbeatCount, DWLive.getInstance().streamEnded ? 0 : 1, playStartFlag.getStartPlayTime(), null);

                // 心跳时间片每次重头算
                playTimeFlag.release();
                if (isBuffering) {
                    playTimeFlag.bufferStart();
                }

				handler.sendEmptyMessageDelayed(2, 60000);
				break;
			}
		}

	};

	/**
	 * 初始化播放器，设置默认监听器。
	 */
	public DWLivePlayer(Context context) {
		// The Ijk player is created at once. initDefaultListeners then installs no-op prepared and
		// info delegates, so those wrappers always have a listener. No default error listener is
		// installed.
		mediaPlayer = new IjkMediaPlayer();
		this.context = context;
		playStartFlag = new PlayStartFlag();
		playTimeFlag = new PlayTimeFlag();
		initDefaultListeners();
	}

	public Surface getSurface() {
		return surface;
	}

	public int getVideoHeight() {
		return mediaPlayer.getVideoHeight();
	}

	public int getVideoWidth() {
		return mediaPlayer.getVideoWidth();
	}

	public void initStatisticsParams(Map<String, String> params) {
		statisticsParams = params;
	}

	public boolean isFirstPlay() {
		return firstPlay;
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void native_profileBegin(String libName) {
		IjkMediaPlayer.native_profileBegin(libName);
	}

	/**
	 * 暂停直播。
	 */
	public void pause() {
		// The state becomes PLAY_PAUSE before the pause call. An IllegalStateException from Ijk is
		// logged and swallowed, and in that case the timer and heartbeat stops below are skipped.
		try {
			if (null != mediaPlayer) {
				setState(PlayState.PLAY_PAUSE);
				mediaPlayer.pause();
			}
			/**
			 * 停止速度控制timer
			 */
			stopSpeedControlTimer();
			// 停止心跳上报
			stopHeartbeat();
		} catch (IllegalStateException e) {
			Log.e(TAG, "Catch IllegalStateException, When Call DWLivePlayer Pause");
		}
	}

	/**
	 * 准备播放，异步加载。
	 *
	 * @throws IllegalStateException
	 */
	public void prepareAsync() throws IllegalStateException {
		// Clears prepared, so an error during this load can still send the first-play failure
		// reports. Heartbeat and speed polling are stopped so no report runs while preparing.
		prepared = false;
		setState(PlayState.PREPARING);
		// 准备播放先停止心跳上报
		stopHeartbeat();
		// 移除网速回调消息
		handler.removeMessages(1);
		playTimeFlag.release();
		playStartFlag.startPlay();
		// 异步载入
		mediaPlayer.prepareAsync();
	}

	/**
	 * 释放播放器，释放的同时也清理了统计参数。
	 */
	public void release() {
		// The speed-control timer stops first, so it queries no released player. After release,
		// statisticsParams is null; the first-play reports read it without a check.
		stopSpeedControlTimer();
		// Ijk is released before the state is reset. The field still refers to the released player
		// afterwards.
		mediaPlayer.release();
		playTimeFlag.release();
		statisticsParams = null;
		// 初始化播放状态
		setState(PlayState.IDLE);
		// Restores the full three-retry budget for the next session.
		retryCount = 0;
		if (retryTask != null) {
			handler.removeCallbacks(retryTask);
		}
		// 移除网速回调消息
		handler.removeMessages(1);
		// 释放播放器停止心跳上报
		stopHeartbeat();
	}

	/**
	 * 销毁播放器：停止播放、速度控制和心跳，释放ijk播放器并清空待处理的消息和重试任务。
	 */
	public void destroyPlayer() {
		// stop runs before release. Removing all callbacks and messages also drops reload, restart
		// and timeout runnables already posted by the timer.
		stop();
		release();
		handler.removeCallbacksAndMessages(null);
		resetHeartbeatCount();
	}

	/**
	 * 重置播放器
	 */
	public void reset() {
		// Resets Ijk and stops heartbeat and speed polling. The state field, the speed-control
		// timer and any pending retry are left as they are.
		mediaPlayer.reset();
		playTimeFlag.release();
		// 重置播放器停止心跳上报
		stopHeartbeat();
		// 移除网速回调消息
		handler.removeMessages(1);
	}

	/**
	 * Index into the host list, or into the audio stream list in SOUND mode. RetryTask advances it
	 * on each retry.
	 */
	public void setCurrentPlaySourceIndex(int playSourceIndex) {
		currentSourceIndex = playSourceIndex;
	}

	/**
	 * 设置播放路径
	 */
	public void setDataSource(String path) throws IOException {
		mediaPlayer.setDataSource(path);
	}

	public void setFirstPlay(boolean first) {
		firstPlay = first;
	}

	/**
	 * 设置错误监听器，传入的监听器会经过一次包装，用于处理重试和上报。
	 */
	public void setOnErrorListener(OnErrorListener onErrorListener) {
		// Each call builds a new wrapper. The wrapper retries up to three times before it calls
		// the given listener.
		errorListener = new ErrorListenerWrapper(onErrorListener);
		mediaPlayer.setOnErrorListener(errorListener);
	}

	public void setOnInfoListener(OnInfoListener onInfoListener) {
		// The wrapper updates state, buffering and render-start tracking, then always returns the
		// delegate's result.
		mediaPlayer.setOnInfoListener(new InfoListenerWrapper(onInfoListener));
	}

	public void setOnPreparedListener(final OnPreparedListener onPreparedListener) {
		// Each call replaces the wrapper, including the no-op default installed by the
		// constructor.
		mediaPlayer.setOnPreparedListener(new PreparedListenerWrapper(onPreparedListener));
	}

	public void setOnVideoSizeChangedListener(
			OnVideoSizeChangedListener onVideoSizeChangedListener) {
		mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
	}

	public void setOption(int category, String name, long value) {
		mediaPlayer.setOption(category, name, value);
	}

	/**
	 * 设置Ijk播放器参数。
	 */
	public void setOption(int category, String name, String value) {
		mediaPlayer.setOption(category, name, value);
	}

	public void setPlayInfo(PlayInfo playInfo) {
		this.playInfo = playInfo;
	}

	public void setPlayMode(DWLive.PlayMode playMode) {
		this.playMode = playMode;
	}

	/**
	 * 设置当前播放清晰度索引
	 */
	public void setQuality(int qualityIndex) {
		this.qualityIndex = qualityIndex;
	}

	/**
	 * 控制是否开启播放失败重试，默认开启。
	 */
	public void setRetry(boolean retry) {
		// When false, every error except the timeout goes straight to the final report and the
		// delegate, with no retry.
		retryEnabled = retry;
	}

	/**
	 * Receives the TCP speed once per second while message 1 is looping. Message 1 starts in
	 * onPrepared.
	 */
	private LiveSpeedListener speedListener;

	public void setSpeedListener(LiveSpeedListener speedListener) {
		this.speedListener = speedListener;
	}

	/**
	 * 将当前播放器与UI显示组件相关联。
	 */
	public void setSurface(Surface surface) {
		// Stored so reloadVideo can restart playback onto it. While it is null, reloadVideo does
		// nothing.
		this.surface = surface;
		mediaPlayer.setSurface(surface);
	}

	/**
	 * 设置音量
	 */
	public void setVolume(float left, float right) {
		mediaPlayer.setVolume(left, right);
	}

	/**
	 * 开始播放。
	 */
	public void start() {
		// The timing slice and start flag are reset before starting. Heartbeats do not start here;
		// they start only once rendering begins, in onRenderStarted.
		ELog.i(TAG, "......player start: ......");
		playTimeFlag.release();
		playStartFlag.startPlay();
		try {
			mediaPlayer.start();
		} catch (IllegalStateException e) {
			ELog.e(TAG, "Catch IllegalStateException, When Call DWLivePlayer Start");
		}
	}

	/**
	 * 停止播放。
	 *
	 */
	public void stop() {
		// If Ijk throws IllegalStateException, the log runs and the timer, speed polling and
		// heartbeat stops below are skipped.
		try {
			if (null != mediaPlayer) {
				playTimeFlag.release();
				mediaPlayer.stop();
				setState(PlayState.IDLE);
			}
			// 停止速度控制
			stopSpeedControlTimer();
			/**
			 * 移除网速回调消息
			 */
			handler.removeMessages(1);
			// 停止心跳上报
			stopHeartbeat();
		} catch (IllegalStateException e) {
			Log.e(TAG, "Catch IllegalStateException, When Call DWLivePlayer Stop");
		}
	}

	/**
	 * 默认置入空实现，防止包装监听器回调时出现空指针异常。
	 */
	private void initDefaultListeners() {
		setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(IMediaPlayer mp) {
			}
		});
		setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				return false;
			}
		});
	}
	/**
	 * Counted per timer tick while the state is PLAY_LOADING. loadingTicks resets on any tick that
	 * is not loading; offlineTicks resets on any loading tick that finds the network online.
	 */
	private int loadingTicks;
	private int offlineTicks;
	/**
	 * 根据房间的延迟模式开启速度控制
	 */
	private void applyDelayMode() {
		// A delay time of 0 selects the low-delay speed thresholds. Missing room info, or any
		// other delay, selects normal mode.
		offlineTicks = 0;
		loadingTicks = 0;
		RoomInfo roomInfo = DWLive.getInstance().getRoomInfo();
		if (roomInfo!=null && roomInfo.getDelayTime() == 0) {
			ELog.d(TAG, "prepareAsync——低延迟模式");
			startSpeedControlTimer(true);
		}else {
			ELog.d(TAG, "prepareAsync——普通模式");
			startSpeedControlTimer(false);
		}
	}

	/**
	 * Runs on the main thread, whether called from the Handler or from RetryTask. Any IOException
	 * or DWLiveException is turned into a PLAY_URL_FAILED exception for the live listener, if one
	 * is bound.
	 */
	private void reloadVideo(){
		if (surface!=null) {
			try {
				Log.e(TAG, "DWLivePlayer resetVideo...");
				// 停止心跳上报
				stopHeartbeat();
				DWLive.getInstance().restartVideo(surface);
			} catch (IOException | DWLiveException e) {
				ELog.e(TAG, String.format("resetVideo:%s", e.toString()));
				if (liveListener != null) {
					liveListener.onException(new DWLiveException(ErrorCode.PLAY_URL_FAILED,"播放失败"));
				}
			}
		}
	}

	/**
	 * 开始心跳
	 */
	private void startHeartbeat() {
		// The guard keeps a second message-2 chain from starting, which would double the report
		// rate. The first heartbeat is sent 60 seconds after this call.
		if (handler.hasMessages(2)) {
			return;
		}
		handler.sendEmptyMessageDelayed(2, 60000);
	}

	/**
	 * 停止心跳服务
	 */
	private void stopHeartbeat() {
		// Also releases the timing slice, so the next heartbeat slice starts from zero.
		playTimeFlag.release();
		handler.removeMessages(2);
	}

	/**
	 * 停止SPEED CONTROL TIMER
	 */
	private void stopSpeedControlTimer() {
		// Safe to call repeatedly. It nulls both fields so that isSpeedControlRunning reports
		// false afterwards.
		if (speedControlTask != null) {
			speedControlTask.cancel();
			speedControlTask = null;
		}
		if (speedControlTimer != null) {
			speedControlTimer.cancel();
			speedControlTimer = null;
		}
	}

	/**
	 * Number of timer ticks spent playing since the last statistics report.
	 */
	private int tickCount;

	/**
	 * Incremented on each buffering-end event and reset after each statistics report.
	 */
	private int blockCount = 0;

	private TimerTask speedControlTask;

	private Timer speedControlTimer;

	/**
	 * Sum of the per-tick drop-frame rate samples since the last report.
	 */
	private float dropFrameSum;

	/**
	 * Runs on the timer thread once per second. It only reads player values and sets the speed;
	 * any reload is posted to the main Handler.
	 */
	private void runSpeedControl(boolean lowDelayMode) {

		if (mediaPlayer.isPlaying()) {
			// Once ten playing ticks are counted and the network is available, the averaged drop
			// rate is sent, truncated. For example, a sum of 37.5 is sent as vdrop "3". If the
			// network is down, the counters are not reset and the report is tried again on the
			// next tick.
			if (tickCount >= 10) {
				if (NetworkUtils.isNetworkAvailable(context)) {
					Log.d(TAG, "runSpeedControlTask:report");

					Map<String, String> map = new LinkedHashMap<String, String>();
					map.put("userid", statisticsParams.get("userid"));
					map.put("roomid", statisticsParams.get("roomid"));
					map.put("liveid", statisticsParams.get("liveid"));
					map.put("upid", statisticsParams.get("upid"));
					map.put("viewerid", statisticsParams.get("viewerid"));
					map.put("vdrop", (int) (dropFrameSum / 10) + "");
					map.put("avgbytes", "-1");
					map.put("block", blockCount + "");
					ReportHelper.sendLivePlayHeartBeat(map);

					blockCount = 0;
					tickCount = 0;
					dropFrameSum = 0;
				}
			}

			tickCount++;

			dropFrameSum += mediaPlayer.getDropFrameRate();
		}

		// Speed is chosen from cached audio in ms. In low-delay mode: over 5000 plays 1.5x,
		// 501–5000 plays 1.2x, up to 500 plays 1.0x. Normal mode uses 2500 instead of 500. Over
		// 10000 also reloads the stream, on the main thread. Each branch checks the current speed
		// so an unchanged speed is not set again every tick.
		long cacheDur = mediaPlayer.getAudioCachedDuration();
		// A cache over 10000 posts a reload, and that same tick still sets 1.5x, since the cache
		// also exceeds 5000. For example, a 2000 ms cache plays at 1.2x in low-delay mode but at
		// 1.0x in normal mode.
		if (mediaPlayer.isPlaying()) {
			if (lowDelayMode) {
				if (cacheDur > 10000) {
					ELog.e(TAG, "LOWDELAY_CACHE_TIME_TOO_MUCH RELOAD VIDEO");
					handler.post(new Runnable() {
						@Override
						public void run() {
							reloadVideo();
						}
					});
				}
				if (cacheDur > 5000 && mediaPlayer.getSpeed(1.0f) != 1.5f) {
					mediaPlayer.setSpeed(1.5f);
				} else if (cacheDur > 500 && cacheDur <= 5000
						&& mediaPlayer.getSpeed(1.0f) != 1.2f) {
					mediaPlayer.setSpeed(1.2f);
				} else if (cacheDur <= 500 && mediaPlayer.getSpeed(1.0f) != 1.0f) {
					mediaPlayer.setSpeed(1.0f);
				}
			} else {
				if (cacheDur > 10000) {
					ELog.e(TAG, "NORMAL_CACHE_TIME_TOO_MUCH RELOAD VIDEO");
					handler.post(new Runnable() {
						@Override
						public void run() {
							reloadVideo();
						}
					});
				}
				if (cacheDur > 5000 && mediaPlayer.getSpeed(1.0f) != 1.5f) {
					mediaPlayer.setSpeed(1.5f);
				} else if (cacheDur > 2500 && cacheDur <= 5000
						&& mediaPlayer.getSpeed(1.0f) != 1.2f) {
					mediaPlayer.setSpeed(1.2f);
				} else if (cacheDur <= 2500 && mediaPlayer.getSpeed(1.0f) != 1.0f) {
					mediaPlayer.setSpeed(1.0f);
				}
			}
		} else {
			// When not playing, the timer cancels itself. Only the next onPrepared, through
			// applyDelayMode, starts it again.
			ELog.d(TAG, "runSpeedControlTask-->stopSpeedControlTimer");
			stopSpeedControlTimer();
		}
	}

	/**
	 * 切换到下一个播放地址，所有地址都尝试过后切换清晰度
	 * 
	 * @return
	 */
	private int advanceSourceIndex() {
		// untry becomes 1 if any host's retry flag is false. Nothing in this method sets a flag to
		// true.
		int untry = 0;
		for (int i = 0; i < playInfo.getHost(true).size(); i++) {
			if (playInfo.getHost(true).get(i).isRetry == false) {
				untry = 1;
			}
		}
		// The source index always advances and wraps to 0.
		currentSourceIndex++;
		if (currentSourceIndex >= playInfo.getHost(true).size()
				|| currentSourceIndex < 0) {
			currentSourceIndex = 0;
		}
		// Quality changes only when every host is flagged. For example, with 2 hosts both flagged,
		// index 1 and quality 2 of 3, the result is index 0 and quality 0, and all host flags are
		// cleared.
		if (untry < 1) {
			qualityIndex++;
			if (qualityIndex >= playInfo.getMultiQuality().size()
					|| qualityIndex < 0) {
				qualityIndex = 0;
			}
			for (int i = 0; i < playInfo.getHost(true).size(); i++) {
				playInfo.getHost(true).get(i).setRetry(false);
			}
		}

		return currentSourceIndex;
	}
	
	/**
	 * True only between startSpeedControlTimer and the next stopSpeedControlTimer.
	 */
	boolean isSpeedControlRunning(){
		return speedControlTimer != null && speedControlTask != null;
	}
	

	/**
	 * 设置播放速度控制timer
	 */
	private void startSpeedControlTimer(final boolean lowDelayMode) {
		// Any running timer is replaced, so only one speed-control thread runs at a time. Its
		// first tick comes 1 second after scheduling.
		if (speedControlTimer != null) {
			ELog.d(TAG, "startSpeedControlTimer-->stopSpeedControlTimer");
			stopSpeedControlTimer();
		}

		ELog.d(TAG, "startSpeedControlTimer");

		tickCount = 0;
		blockCount = 0;
		speedControlTimer = new Timer("speed-control-timer");
		speedControlTask = new TimerTask() {

			@Override
			public void run() {

				runSpeedControl(lowDelayMode);

				// After 15 consecutive loading ticks, every later tick acts, because loadingTicks
				// is not reset. While online, it posts a restart each second, and the restart runs
				// only if the player reports playing and playable. While offline, from the third
				// offline tick onward, it posts the timeout error. For example, 17 offline loading
				// ticks give offlineTicks 3 on tick 17.
				if (state == PlayState.PLAY_LOADING) {
					loadingTicks++;
					if (loadingTicks>=15) {
						if (NetworkUtils.isNetworkOnline()) {
							offlineTicks = 0;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (mediaPlayer.isPlaying() && mediaPlayer.isPlayable()) {
										try {
											ELog.i(TAG,"speedControlTimerTask restartVideo");
											stopHeartbeat();
											DWLive.getInstance().restartVideo();
										} catch (IOException | DWLiveException e) {
											ELog.e(TAG, String.format("startSpeedControlTimer restartVideo:%s", e.toString()));
										}
									}
								}
							});

						} else {
							offlineTicks++;
							if (offlineTicks>=3) {
								if (errorListener != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// The timer is stopped first so that no further
											// timeout or restart is posted after the error is
											// delivered.
											stopSpeedControlTimer();
											stopHeartbeat();
											errorListener.onError(mediaPlayer, MEDIA_ERROR_TIMEOUT, -1);
										}
									});
								}
							}
						}
					}

				}else {
					loadingTicks = 0;
				}
			}
		};
		speedControlTimer.schedule(speedControlTask, 1000, 1000);
	}

	void bindLiveListener(DWLiveListener liveListener) {
		this.liveListener = liveListener;
	}

	private void setState(PlayState state) {
		this.state = state;
	}

	/**
	 * 网速回调。
	 *
	 */
	public interface LiveSpeedListener {
		void onBufferSpeed(float speed);
	}

	/**
	 * Decides between retrying and giving up. The first three errors schedule a retry; the fourth,
	 * or any error with retry disabled, reports the failure and reaches the caller's listener.
	 */
	private class ErrorListenerWrapper implements OnErrorListener {
		private OnErrorListener listener;

		ErrorListenerWrapper(OnErrorListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean onError(IMediaPlayer mp, final int what, final int extra) {
			ELog.e(TAG, "Player:onPlayerError what :" + what + " extra:"
					+ extra);
			if (what == -10000) {
				ELog.e(TAG, "read frame error, maybe need reload video");
				// Sends the login report and a failed play report, result "1", once per play.
				// firstPlay is cleared here, so a later onPrepared sends no success report.
				if (NetworkUtils.isNetworkAvailable(context) && !prepared && firstPlay) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, String> loginReport = new LinkedHashMap<String, String>();
							loginReport.put("userid", statisticsParams.get("userid"));
							loginReport.put("roomid", statisticsParams.get("roomid"));
							loginReport.put("liveid", statisticsParams.get("liveid"));
							loginReport.put("upid", statisticsParams.get("upid"));
							loginReport.put("viewerid", statisticsParams.get("viewerid"));
							ReportHelper.sendLiveLoginReport(loginReport);

							Map<String, String> playReport = new LinkedHashMap<>();
							playReport.put("userid", statisticsParams.get("userid"));
							playReport.put("roomid", statisticsParams.get("roomid"));
							playReport.put("liveid", statisticsParams.get("liveid"));
							playReport.put("upid", statisticsParams.get("upid"));
							playReport.put("viewerid", statisticsParams.get("viewerid"));
							playReport.put("result", "1");
							ReportHelper.sendLivePlayReport(playReport);
						}
					}).start();

					firstPlay = false;
				}
			}
			// 移除网速回调消息
			handler.removeMessages(1);
			setState(PlayState.PLAY_ERROR);
			// 停止心跳上报
			stopHeartbeat();

			if (what == -10000) {
				ELog.e(TAG, "read frame error, maybe need check network and reload video");
			}
			if (what == MEDIA_ERROR_TIMEOUT) {
				return listener.onError(mp, what, extra);
			}
			// The retry budget is counted across errors. For example, errors with retryCount 0, 1
			// and 2 each report code 402 and post a retry after 1 second; the next error falls
			// through. Render start, or release, resets the count.
			if (retryEnabled && retryCount < 3) {// 没到三次重试无需停止
				retryCount++;
				reportPlayError(what,extra,402);
				if (retryTask != null) {
					handler.removeCallbacks(retryTask);
				}
				retryTask = new RetryTask();
				handler.postDelayed(retryTask, 1000);
				return false;
			}
			/**
			 * 上报播放失败，并标记首次播放已上报
			 */
			reportPlayError(what,extra,ReportLogUtils.Code.PLAY_ERROR);
			// Marks the start outcome as reported, so reportPlayError and the success report in
			// onRenderStarted stay silent afterwards.
			ReportLogUtils.getInstance().setNeedReportFirst(true);
			// 停止心跳上报
			stopHeartbeat();
			if (null != listener) {
				return listener.onError(mp, what, extra);
			}
			return false;
		}
	}

	/**
	 * 上报第一次播放失败
	 */
	private void reportPlayError(int what,int extra,int code){
		if (!ReportLogUtils.getInstance().isNeedReportFirst()) {
			String errorUrl = "";
			if (playInfo != null && playInfo.getHost(true) != null
					&& playInfo.getHost(true).size() > currentSourceIndex) {
				errorUrl = playInfo.getHost(true).get(currentSourceIndex).getUrl();
			}
			ReportLogUtils.getInstance().reportStartPlay(code,
					errorUrl, retryCount,playStartFlag.getPlaySuccessEt(),"what = " + what + " extra = " + extra);
			playTimeFlag.release();
		}
	}

	/**
	 * Maps Ijk info events to the play state, the live status and the buffering counters. Every
	 * event is then passed to the delegate.
	 */
	private class InfoListenerWrapper implements OnInfoListener {
		private OnInfoListener listener;

		InfoListenerWrapper(OnInfoListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			switch (what) {
				case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					ELog.i(TAG, "rendering start");
					setState(PlayState.PLAYING);
					// Video render start always restores the retry budget. Audio render start
					// restores it only in SOUND mode.
					retryCount = 0;
					onRenderStarted(true);
					break;
				case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
					// 音频开始渲染
					ELog.i(TAG, "audio rendering start");
					setState(PlayState.PLAYING);
					if (playMode == DWLive.PlayMode.SOUND) {
						retryCount = 0;
					}
					onRenderStarted(false);
					break;
				case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
					ELog.i(TAG, "buffering start...");
					// Buffer time counts only after start success has been reported, so stalls
					// before the first frame stay out of heartbeat slices.
					if (playStartFlag.isReportSuccess()) {
						playTimeFlag.bufferStart();
					}
					setState(PlayState.PLAY_LOADING);
					if(liveListener!=null){
						liveListener.onLiveStatus(DWLive.PlayStatus.LOADING);
					}
					break;
				case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
					// blockCount is counted on every buffering end, whether or not success has
					// been reported.
					++blockCount;
					ELog.i(TAG, "buffering end...");
					if (playStartFlag.isReportSuccess()) {
						playTimeFlag.bufferEnd();
					}
					setState(PlayState.PLAYING);
					if(liveListener!=null){
						liveListener.onLiveStatus(DWLive.PlayStatus.PLAYING);
					}
					break;
				case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
					Log.d(TAG, "download rate:" + extra);
					break;
			}
			return listener.onInfo(mp, what, extra);
		}
	}

	/**
	 * Collects the start flags. VIDEO mode needs both audio and video; SOUND mode needs audio
	 * alone. When the set is complete, the heartbeat starts, a first success is reported at most
	 * once, and both flags are cleared. For example, a video event alone does nothing, and the
	 * following audio event completes the set.
	 */
	private void onRenderStarted(boolean isVideo){
		if (isVideo) {
			playStartFlag.setVideoStart(true);
		}else {
			playStartFlag.setAudioStart(true);
		}
		if (playMode == DWLive.PlayMode.VIDEO) {
			if (playStartFlag.isVideoStart() && playStartFlag.isAudioStart()) {
				startHeartbeat();
			}
		}else {
			if (playStartFlag.isAudioStart()) {
				startHeartbeat();
			}
		}
		if (!playStartFlag.isReportSuccess()) {
			if (playMode == DWLive.PlayMode.VIDEO) {
				if (playStartFlag.isVideoStart() && playStartFlag.isAudioStart()) {
					// 直播请求成功上报
					if (!ReportLogUtils.getInstance().isNeedReportFirst()) {
						String url = "";
						if(playInfo != null && playInfo.getHost(true) != null
								&& playInfo.getHost(true).size() > currentSourceIndex) {
							url = playInfo.getHost(true).get(currentSourceIndex).getUrl();
						}
						ReportLogUtils.getInstance().setNeedReportFirst(true);
						ReportLogUtils.getInstance().reportStartPlay(ReportLogUtils.Code.SUCCESS, url, retryCount,playStartFlag.getPlaySuccessEt(),null);
					}
					playStartFlag.setReportSuccess(true);
					playStartFlag.setAudioStart(false);
					playStartFlag.setVideoStart(false);
				}
			}else {
				if (playStartFlag.isAudioStart()) {
					// 直播请求成功上报
					if (!ReportLogUtils.getInstance().isNeedReportFirst()) {
						String url = "";
						if (playInfo != null && playInfo.getHost(true) != null
								&& playInfo.getHost(true).size() > currentSourceIndex ) {
							url = playInfo.getHost(true).get(currentSourceIndex).getUrl();
						}
						ReportLogUtils.getInstance().setNeedReportFirst(true);
						ReportLogUtils.getInstance().reportStartPlay(ReportLogUtils.Code.SUCCESS, url, retryCount,playStartFlag.getPlaySuccessEt(),null);
					}
					playStartFlag.setReportSuccess(true);
					playStartFlag.setAudioStart(false);
					playStartFlag.setVideoStart(false);
				}
			}
		}else {
			if (playMode == DWLive.PlayMode.VIDEO) {
				if (playStartFlag.isVideoStart()&& playStartFlag.isAudioStart()) {
					playStartFlag.setAudioStart(false);
					playStartFlag.setVideoStart(false);
				}
			}else {
				if (playStartFlag.isAudioStart()) {
					playStartFlag.setAudioStart(false);
					playStartFlag.setVideoStart(false);
				}
			}
		}
	}

	/**
	 * ijk播放器准备完成回调的包装。
	 *
	 */
	private class PreparedListenerWrapper implements OnPreparedListener {
		/**
		 * Caller's prepared listener, invoked from onPrepared only when the state is not already
		 * PLAYING.
		 */
		private OnPreparedListener listener;

		PreparedListenerWrapper(OnPreparedListener listener) {
			this.listener = listener;
		}

		/**
		 * Marks prepared and starts the speed-polling loop. On first play with the network
		 * available, it sends login and play reports with result "0", then starts speed control.
		 */
		@Override
		public void onPrepared(IMediaPlayer iMediaPlayer) {
			prepared = true;
			// 已处于播放状态时不再回调
			if (getState() != PlayState.PLAYING) {
				listener.onPrepared(iMediaPlayer);
			}
			// 开启网速回调
			handler.sendEmptyMessage(1);
			setState(PlayState.PREPARED);
			/**
			 * 成功，发送登录和播放成功日志
			 */
			if(firstPlay && NetworkUtils.isNetworkAvailable(context)) {
				firstPlay = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, String> loginReport = new LinkedHashMap<String, String>();
						loginReport.put("userid", statisticsParams.get("userid"));
						loginReport.put("roomid", statisticsParams.get("roomid"));
						loginReport.put("liveid", statisticsParams.get("liveid"));
						loginReport.put("upid", statisticsParams.get("upid"));
						loginReport.put("viewerid", statisticsParams.get("viewerid"));
						ReportHelper.sendLiveLoginReport(loginReport);

						Map<String, String> playReport = new LinkedHashMap<>();
						playReport.put("userid", statisticsParams.get("userid"));
						playReport.put("roomid", statisticsParams.get("roomid"));
						playReport.put("liveid", statisticsParams.get("liveid"));
						playReport.put("upid", statisticsParams.get("upid"));
						playReport.put("viewerid", statisticsParams.get("viewerid"));
						playReport.put("result","0");
						ReportHelper.sendLivePlayReport(playReport);
					}
				}).start();
			}
			
			applyDelayMode();
		}
	}

	/**
	 * Read by onPrepared to skip the delegate once playback is already in the PLAYING state.
	 */
	PlayState getState() {
		return state;
	}

	/**
	 * 重置心跳数
	 */
	void resetHeartbeatCount(){
		// Called by destroyPlayer. Neither stop nor release resets the count.
		heartbeatCount = 0;
	}

	/**
	 * Posted 1 second after a retried error. It advances the source, pushes the index and quality
	 * to DWLive, then reloads onto the stored surface.
	 */
	private class RetryTask implements Runnable {

		@Override
		public void run() {
			if (null != playInfo) {
				// SOUND mode cycles only the audio stream list. For example, with 2 streams, index
				// 1 wraps to 0, and quality is left unchanged.
				if (playMode == DWLive.PlayMode.SOUND) {
					currentSourceIndex++;
					if (currentSourceIndex >= playInfo.getAudioStream().size()
							|| currentSourceIndex < 0) {
						currentSourceIndex = 0;
					}
				}else {
					currentSourceIndex = advanceSourceIndex();
				}
			}
			ELog.d(TAG, "retry currentPlaySourceIndex:"+currentSourceIndex+"qualityIndex:"+qualityIndex);
			// If playInfo is null, the unchanged index and quality are pushed to DWLive before the
			// reload.
			DWLive.getInstance().setPlaySourceIndex(currentSourceIndex);
			DWLive.getInstance().setQuality(qualityIndex);
			reloadVideo();
		}
	}

	/**
	 * 播放器状态定义。
	 *
	 */
	enum PlayState {
		/**
		 * 没有初始化播放
		 */
		IDLE,
		/**
		 * 准备
		 */
		PREPARING,
		/**
		 * 准备完毕
		 */
		PREPARED,
		/**
		 * 播放
		 */
		PLAYING,
		/**
		 * 缓冲
		 */
		PLAY_LOADING,
		/**
		 * 暂停
		 */
		PLAY_PAUSE,
		/***
		 * 错误
		 */
		PLAY_ERROR
	}
}
