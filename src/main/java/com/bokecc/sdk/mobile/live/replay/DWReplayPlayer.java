/*
 * Wraps an IjkPlayer for replay playback, turning its callbacks into a state machine and
 * forwarding them to IMediaPlayer-style listeners, with buffer timeouts, up to three retries and
 * playback reporting added. start, startLocal and the restart methods either create a new player
 * when idle or resume an existing one. startNewPlayer prepares the new player asynchronously and
 * arms a timeout, and onPrepared, onInfo, onError and onCompletion drive the state from there. A
 * Timer posts timeout events through CCEventBus, and onBufferTimeout receives them on the main
 * thread, while a main-looper Handler runs a one-second speed poll and a sixty-second heartbeat.
 * Failures below three retries post a ReplayPlayMsg carrying lastPosition, and start-success,
 * retry and failure reports all share the ReportLogUtils needReportFirst flag, sending nothing
 * while it is set.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.PlayMessage;
import com.bokecc.sdk.mobile.live.message.ReplayPlayMsg;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.ReportHelper;
import com.bokecc.sdk.mobile.live.util.ThreadPoolManager;
import com.bokecc.sdk.mobile.live.util.report.PlayStartFlag;
import com.bokecc.sdk.mobile.live.util.report.PlayTimeFlag;
import com.bokecc.sdk.mobile.live.util.report.ReportLogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 回放播放器封装，包括播放成功状态的上报、三次重试等
 */
public class DWReplayPlayer implements PlayerEventListener {

    private static final String TAG = DWReplayPlayer.class.getSimpleName();

    /** 上次播放位置 */
    private long lastPosition = 0;

    /**
     * Underlying player; null before the first start and after release, which most accessors check
     * before delegating.
     */
    private IjkPlayer player;
    /**
     * Kept so that createPlayer can attach it to each newly created player, not just the current
     * one.
     */
    private Surface surface;
    // 播放串
    private String playUrl;
    // 播放状态
    private State playerState = State.IDLE;
    // 起始位置
    private long startPosition = 0;

    /**
     * Timer and task for the pending buffer or prepare timeout; at most one pair is live, since
     * scheduleBufferTimeout cancels the previous pair first.
     */
    private Timer bufferTimer;
    private TimerTask bufferTimerTask;
    // 缓冲超时时间,默认20秒
    private int bufferTimeout = 20 * 1000;
    // 重试次数
    private int retryCount = 0;

    /**
     * Holds the userid, roomid and recordid values that reportReplayStart reads;
     * initStatisticsParams replaces its whole contents.
     */
    private Map<String,String> statisticsParams = new HashMap<>();

    /**
     * Caller callbacks; events are forwarded with a null IMediaPlayer argument, except seek
     * completion, which passes on the player it received.
     */
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private IMediaPlayer.OnInfoListener infoListener;
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;

    private PlayStateChangeListener playStateChangeListener;
    private ReplaySpeedListener speedListener;

    /**
     * Counts heartbeat ticks; the current count goes out with each heartbeat report.
     */
    private int heartbeatCount = 0;

    /**
     * While true, the next video rendering start sends the login and play reports;
     * reportReplayStart then clears it.
     */
    private boolean firstPlay;

    /**
     * Registers with the event bus so onBufferTimeout receives timeout messages, checking first to
     * avoid registering twice. The report flags are created here so they exist before any callback
     * or handler message uses them.
     */
    public DWReplayPlayer(Context context) {
        // 注册
        if (!CCEventBus.getDefault().isRegistered(this)) {
            CCEventBus.getDefault().register(this);
        }
        playStartFlag = new PlayStartFlag();
        playTimeFlag = new PlayTimeFlag();
    }

    /**
     * Runs on the main thread with two self-rescheduling messages: 1 polls download speed every
     * second and 2 sends a heartbeat every sixty seconds, each running until the matching
     * removeMessages call.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (speedListener != null && player != null) {
                        float speed = player.getTcpSpeed() * 1000.0F / 1000.0F;
                        speedListener.onBufferSpeed(speed);
                    }
                    // Reposts itself, so the poll continues until onCompletion, onError, release
                    // or destroy removes message 1.
                    handler.sendEmptyMessageDelayed(1, 1000);
                    break;
                case 2:
                    heartbeatCount ++;
                    // If a buffering interval is open, it is closed so the time buffered so far
                    // goes into this report, then reopened after the counters are cleared, so a
                    // stall spanning a tick is split across two reports.
                    boolean isReport = false;

                    // 正在缓冲
                    if(playTimeFlag.getStartBufferTime() > 0){
                        // 结束缓冲
                        playTimeFlag.bufferEnd();
                        // 写入缓冲状态
                        isReport = true;
                    }
                    ReportLogUtils.getInstance().reportHeartbeat("", playTimeFlag.getBufferTime(), playTimeFlag.getBufferCount(), heartbeatCount,2,playStartFlag.getStartPlayTime(),playUrl);
                    playTimeFlag.release();
                    if (isReport){
                        playTimeFlag.bufferStart();
                    }
                    // Reschedules itself; stopHeartbeat removes message 2 to end the cycle.
                    handler.sendEmptyMessageDelayed(2, 60 * 1000);
                    break;

            }
        }
    };

    /**
     * Cancels and nulls both timer and task so a timeout that has not fired yet is never posted;
     * does nothing when nothing is scheduled.
     */
    private void cancelBufferTimeout() {
        if (bufferTimer != null) {
            bufferTimer.cancel();
            bufferTimer = null;
        }

        if (bufferTimerTask != null) {
            bufferTimerTask.cancel();
            bufferTimerTask = null;
        }
    }

    /**
     * Unlike release, also forgets the last position and unregisters from the event bus, so
     * timeout and network messages are no longer handled.
     */
    public void destroy() {
        release();
        lastPosition = 0;

        if (CCEventBus.getDefault().isRegistered(this)) {
            CCEventBus.getDefault().unregister(this);
        }
        handler.removeMessages(1);
    }

    /**
     * Besides returning the position, stores it in startPosition and lastPosition, so a retry
     * after a later failure resumes from the last polled point; outside playback states it returns
     * 0 and leaves both unchanged.
     */
    public long getCurrentPosition() {
        if (isInPlaybackState()) {
            startPosition = player.getCurrentPosition();
            lastPosition = startPosition;
            return startPosition;
        }

        return 0;
    }

    public long getDuration() {
        if (isInPlaybackState()) {
            return player.getDuration();
        }
        return 0;
    }

    public State getPlayerState() {
        return playerState;
    }

    public float getSpeed(float speed) {
        if (player != null) {
            return player.getSpeed(speed);
        }
        return 0;
    }

    public long getTcpSpeed() {
        if (player == null) {
            return 0;
        }
        return player.getTcpSpeed();
    }

    public int getVideoHeight() {
        if (player != null) {
            return player.getVideoHeight();
        }
        return 0;
    }

    public int getVideoWidth() {
        if (player != null) {
            return player.getVideoWidth();
        }
        return 0;
    }

    public void initStatisticsParams(Map<String,String> params) {
        if (this.statisticsParams == null) {
            return;
        }
        this.statisticsParams.clear();
        this.statisticsParams.putAll(params);
    }

    /**
     * True before the first start or after release, and also for an existing player whose state is
     * still IDLE.
     */
    public boolean isInIdleState() {
        return player == null || playerState == State.IDLE;
    }

    /**
     * Only PREPARED, PLAYING, PAUSED, BUFFERING and BUFFERED with a live player count, so seeks
     * and position or duration queries are ignored while preparing, after completion and after
     * errors.
     */
    public boolean isInPlaybackState() {
        return (player != null && playerState != State.ERROR
                && playerState != State.IDLE && playerState != State.PREPARING
                && playerState != State.PLAYBACK_COMPLETED);
    }

    public boolean isPlayable() {
        return this.isInPlaybackState();
    }

    public boolean isPlaying() {
        return isInPlaybackState() && player.isPlaying();
    }

    /**
     * Handles messages posted from scheduleBufferTimeout's timer thread, delivered on the main
     * thread. A timeout acts only while still BUFFERING or PREPARING; if rendering or buffer end
     * has already changed the state, the message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBufferTimeout(PlayMessage msg) {
        if (msg.getType() == PlayMessage.BUFFER_TIMEOUT) {
            if (playerState == State.BUFFERING || playerState == State.PREPARING) {
                ELog.d(TAG, "buffer timeout");
                cancelBufferTimeout();
                // The player is released before any retry, so a following start or reStart finds
                // it idle and builds a new one.
                release();

                // Example: start sets retryCount to 0 and each reStart adds one, so failures at
                // counts 0, 1 and 2 post a retry message with a 402 report, and a failure after
                // the third reStart sends 401 and calls the error listener with code 4.
                if (retryCount < 3) {
                    if (DWReplayPlayer.this.reportEnabled && !ReportLogUtils.getInstance().isNeedReportFirst()) {
                        ReportLogUtils.getInstance().reportStartPlay(402, playUrl, retryCount, playStartFlag.getPlaySuccessEt(), null);
                    }
                    // Carries lastPosition, the last polled or requested start position, for the
                    // retry.
                    CCEventBus.getDefault().post(new ReplayPlayMsg(lastPosition));

                } else {
                    if (DWReplayPlayer.this.reportEnabled && !ReportLogUtils.getInstance().isNeedReportFirst()) {
                        ReportLogUtils.getInstance().reportStartPlay(401, playUrl, retryCount, playStartFlag.getPlaySuccessEt(), null);
                        ReportLogUtils.getInstance().setNeedReportFirst(true);
                    }

                    if (errorListener != null) {
                        errorListener.onError(null, 4, 0);
                    }
                }
            }
        } else if (msg.getType() == PlayMessage.NETWORK_ERROR) {
            if (errorListener != null) {
                errorListener.onError(null, 2, 0);
            }
        }
    }

    @Override
    public void onBufferUpdate(int percent) {
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(null, percent);
        }
    }

    @Override
    public void onCompletion() {
        // Stops the speed poll and heartbeat before notifying and sets PLAYBACK_COMPLETED last, so
        // the listener still sees the previous state; start can later resume from the completed
        // state.
        ELog.i(TAG, "play completion");
        handler.removeMessages(1);
        stopHeartbeat();
        if (completionListener != null) {
            completionListener.onCompletion(null);
        }
        setState(State.PLAYBACK_COMPLETED);
    }

    @Override
    public void onError(int what) {
        // Follows the same retry rule as a buffer timeout, but once retries run out it forwards
        // the player's own error code instead of 4.
        ELog.e(TAG, "play onError");
        handler.removeMessages(1);
        release();

        if (retryCount < 3) {
            if (DWReplayPlayer.this.reportEnabled && !ReportLogUtils.getInstance().isNeedReportFirst()) {
                ReportLogUtils.getInstance().reportStartPlay(402, playUrl, retryCount, playStartFlag.getPlaySuccessEt(), null);
            }
            CCEventBus.getDefault().post(new ReplayPlayMsg(lastPosition));

        } else {
            if (DWReplayPlayer.this.reportEnabled && !ReportLogUtils.getInstance().isNeedReportFirst()) {
                ReportLogUtils.getInstance().reportStartPlay(401, playUrl, retryCount, playStartFlag.getPlaySuccessEt(), null);
                ReportLogUtils.getInstance().setNeedReportFirst(true);
            }

            if (errorListener != null) {
                errorListener.onError(null, what, 0);
            }
        }

    }

    @Override
    public void onInfo(int what, int extra) {
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // Video frames are on screen: entering PLAYING resets the retry count, the timeout
                // is cancelled, the one-time start reports may go out and the start-success check
                // runs.
                ELog.i(TAG, "...video rendering start...");
                setState(State.PLAYING);
                cancelBufferTimeout();
                reportReplayStart();
                handleRenderStart(true);
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                ELog.i(TAG, "...buffer end...");
                setState(State.BUFFERED);
                cancelBufferTimeout();
                // 标记缓冲结束，上报
                if (playStartFlag.isReportSuccess())
                    playTimeFlag.bufferEnd();
                break;
            case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                // Audio start does not call reportReplayStart; only video rendering sends those
                // reports.
                ELog.i(TAG, "...audio rendering start...");
                setState(State.PLAYING);
                cancelBufferTimeout();
                handleRenderStart(false);
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                ELog.i(TAG, "...start buffering...");
                setState(State.BUFFERING);
                // Arms the ordinary buffer timeout, without the ten extra seconds given to the
                // first prepare.
                scheduleBufferTimeout(bufferTimeout);
                // 标记缓冲开始，上报
                if (playStartFlag.isReportSuccess())
                    playTimeFlag.bufferStart();
                break;
        }
        // Every info event reaches the caller, including codes not handled above.
        if (infoListener != null) {
            infoListener.onInfo(null, what, extra);
        }
    }

    @Override
    public void onPrepared() {
        ELog.i(TAG, "prepared success");
        // Removes any pending speed message first so only one polling chain runs. State is
        // assigned directly rather than through setState, so retryCount is kept until playback
        // actually starts.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);

        playerState = State.PREPARED;

        if (playStateChangeListener != null) {
            playStateChangeListener.onPlayStateChange(State.PREPARED);
        }

        // Seeks to a requested start position; this works because PREPARED passes
        // isInPlaybackState. A start position of 0 means the beginning and skips the seek.
        if (startPosition != 0) {
            lastPosition = startPosition;
            seekTo(startPosition);
        }

        if (preparedListener != null) {
            preparedListener.onPrepared(null);
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer player) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(player);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (videoSizeChangedListener != null) {
            videoSizeChangedListener.onVideoSizeChanged(null, width, height, 0, 0);
        }
    }

    public void pause() {
        ELog.d(TAG, "pause pause");
        if (player != null) {
            setState(State.PAUSED);
            // Stops heartbeat reports while paused; resume starts them again.
            stopHeartbeat();
            player.pause();
        }
    }

    public void reStart() {
        // Increments retryCount instead of resetting it as start does, so reports carry the retry
        // number; unlike start it has no branch for a completed player.
        retryCount++;

        // 开始播放
        if (isInIdleState() && checkNetworkAvailable()) {
            startNewPlayer();
            // 继续播放
        } else if (isInPlaybackState()) {
            resumePlayback();
        }

    }

    public void release() {
        ELog.i(TAG, "...release...");
        // The timeout, heartbeat and speed poll are always stopped; the player is released and
        // nulled, and the state moved to IDLE, only when it is not idle.
        cancelBufferTimeout();
        stopHeartbeat();
        playTimeFlag.release();

        if (!isInIdleState()) {
            player.release();
            player = null;
            setState(State.IDLE);
        }
        handler.removeMessages(1);
    }

    public void replay(long playPosition) {
        // Re-prepares the existing player from the given position without building a new one; it
        // calls reset on player directly, so a player must exist. Unlike startNewPlayer, no
        // prepare timeout is armed.
        playTimeFlag.release();
        playStartFlag.startPlay();

        startPosition = playPosition;
        player.reset();
        player.setDataSource(playUrl);
        player.prepareAsync();

        setState(State.PREPARING);
    }

    public void resetStatisticsParams() {
    }

    public void resume() {
        // Acts only in a playback state while not playing; after completion, start handles
        // resuming through its PLAYBACK_COMPLETED branch.
        if (isInPlaybackState() && !player.isPlaying()) {
            startHeartbeat();
            player.start();
            setState(State.PLAYING);
            ELog.i(TAG, "DWReplayPlayer.pause()");
        }
    }

    public void seekTo(long position) {
        // Ignored outside playback states, so a position wanted before preparation finishes must
        // go through setStartPosition instead.
        if (isInPlaybackState()) {
            ELog.i(TAG, "...seekTo=" + position);
            // seek时更新上报标记
            playTimeFlag.setSeek(true);
            player.seekTo(position);
        }
    }

    public void setBufferTimeout(int seconds) {
        // Takes seconds and stores milliseconds; example: 15 gives 15000 ms for buffering stalls
        // and 25000 ms for the first prepare, which adds ten seconds.
        bufferTimeout = seconds * 1000;
    }

    public void setFirstPlay(boolean firstPlay) {
        this.firstPlay = firstPlay;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        bufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setPlayerStateChangeListener(PlayStateChangeListener listener) {
        playStateChangeListener = listener;
    }

    public void setSpeed(float speed) {
        if (player == null) return;
        player.setSpeed(speed);
    }

    public void setSpeedListener(ReplaySpeedListener speedListener) {
        this.speedListener = speedListener;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (player == null) {
            return;
        }
        player.setVolume(leftVolume, rightVolume);
    }

    public void start() {
        // Resets the report flags and retry count, then creates a new player when idle and the
        // network is up, resumes one in a playback state, or restarts one that finished. With no
        // network the error listener gets code 2 and nothing starts.
        playTimeFlag.release();
        playStartFlag.startPlay();
        retryCount = 0;
        // 开始播放
        if (isInIdleState() && checkNetworkAvailable()) {
            startNewPlayer();
            // 继续播放
        } else if (isInPlaybackState()) {
            resumePlayback();
        } else if (playerState == State.PLAYBACK_COMPLETED) {
            resumePlayback();
        }
    }

    public void startLocal() {
        // Like start, but without the network check, without resetting retryCount and without the
        // completed-player branch.
        if (isInIdleState()) {
            startNewPlayer();
        } else if (isInPlaybackState()) {
            resumePlayback();
        }
    }

    /**
     * Local retry: counted like reStart, without the network check.
     */
    void reStartLocal() {
        retryCount++;
        startLocal();
    }

    public void stop() {
        // Same as release; the last position and event-bus registration are kept, unlike destroy.
        release();
    }

    public void updateSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    private boolean checkNetworkAvailable() {
        // Reports a missing network to the error listener with code 2 before returning false, so
        // callers only need to skip starting.
        if (NetworkUtils.isNetworkAvailable(DWLiveEngine.getInstance().getContext())) {
            return true;
        } else {
            if (errorListener != null) {
                errorListener.onError(null, 2, 0);
            }
            return false;
        }
    }

    private void reportReplayStart() {
        // Runs only while firstPlay is set and the network is up; the two reports are sent on a
        // pool thread and dropped without notice if userid, roomid or recordid is missing.
        if (firstPlay && NetworkUtils.isNetworkAvailable(DWLiveEngine.getInstance().getContext())) {
            ThreadPoolManager.getInstance().execute(
                    new Runnable() {

                        @Override
                        public void run() {
                            Map<String, String> loginReport = new LinkedHashMap<String, String>();
                            if (statisticsParams == null) {
                                return;
                            }

                            String userid = statisticsParams.get("userid");
                            if (userid == null) {
                                return;
                            }

                            String roomid = statisticsParams.get("roomid");
                            if (roomid == null) {
                                return;
                            }

                            String recordid = statisticsParams.get("recordid");
                            if (recordid == null) {
                                return;
                            }
                            loginReport.put("userid", userid);
                            loginReport.put("roomid", roomid);
                            loginReport.put("recordid", recordid);
                            loginReport.put("viewerid", "viewerid");
                            loginReport.put("upid", "upid");
                            ReportHelper.sendReplayLoginReport(loginReport);

                            Map<String, String> playReport = new LinkedHashMap<String, String>();
                            playReport.put("userid", userid);
                            playReport.put("roomid", roomid);
                            playReport.put("recordid", recordid);
                            playReport.put("upid", "upid");
                            playReport.put("viewerid", "viewerid");
                            playReport.put("result", "0");
                            ReportHelper.sendReplayPlayReport(playReport);

                            ThreadPoolManager.getInstance().cancel(this);
                        }
                    });
            // Cleared on the calling thread right after submitting, so a later rendering start
            // cannot queue the reports again, even when the task returns early.
            firstPlay = false;


        }
    }


    private void startHeartbeat() {
        // Does nothing when reporting is off or a heartbeat is already pending, so repeated calls
        // from resume and render start keep a single sixty-second chain.
        if(!reportEnabled){
            return;
        }
        if(handler.hasMessages(2)){
            return;
        }

        handler.sendEmptyMessageDelayed(2, 60 * 1000);
    }

    private void resumePlayback() {
        playTimeFlag.release();
        playStartFlag.startPlay();
        // Needs an existing player; callers reach this only from a playback or completed state,
        // where the player has not been released.
        player.start();
        setState(State.PLAYING);
    }

    private void startNewPlayer() {
        ELog.i(TAG, "...startPlay...");
        playTimeFlag.release();
        playStartFlag.startPlay();

        createPlayer();
        player.setDataSource(playUrl);
        player.prepareAsync();
        setState(State.PREPARING);
        // The first prepare gets ten seconds more than a buffer stall before the timeout fires: 30
        // s with the default 20 s.
        scheduleBufferTimeout(bufferTimeout + 10 * 1000);
    }

    private void stopHeartbeat() {
        playTimeFlag.release();
        handler.removeMessages(2);
    }

    void setPlayUrl(String playUrl) {
        ELog.i(TAG, "set play url:" + playUrl);
        this.playUrl = playUrl;
        // An existing player gets the new URL at once; otherwise the URL is used by the next
        // startNewPlayer or replay.
        if (player != null) {
            player.setDataSource(playUrl);
        }
    }

    String getPlayUrl() {
        return playUrl;
    }

    void createPlayer() {
        // A player built earlier but never prepared (the caller creates one before start) is
        // released here instead of being dropped.
        if (player != null) {
            player.release();
        }
        player = new IjkPlayer();
        player.initPlayer();
        if (surface != null) {
            player.setSurface(surface);
        }
        player.setPlayerEventListener(this);
    }

    private void handleRenderStart(boolean videoStart) {
        // Records which render start arrived; in video mode both audio and video must have
        // started, in audio-only mode audio alone is enough. When that holds, it starts the
        // heartbeat, clears both flags for the next start and sends the 200 report once, setting
        // needReportFirst so later 401 and 402 reports are skipped as well.
        if (!this.reportEnabled) {
            return;
        }
        if (videoStart) {//非纯音频播放
            playStartFlag.setVideoStart(true);
        } else {
            playStartFlag.setAudioStart(true);
        }

        if (DWLiveReplay.getInstance().isPlayVideo()) {
            if (playStartFlag.isVideoStart() && playStartFlag.isAudioStart()) {
                // 开始上报
                startHeartbeat();
                playStartFlag.setAudioStart(false);
                playStartFlag.setVideoStart(false);
                if (!playStartFlag.isReportSuccess() && !ReportLogUtils.getInstance().isNeedReportFirst()) {
                    ReportLogUtils.getInstance().reportStartPlay(200, playUrl, retryCount, playStartFlag.getPlaySuccessEt(),null);
                    playStartFlag.setReportSuccess(true);
                    ReportLogUtils.getInstance().setNeedReportFirst(true);
                }
            }
        } else {
            if (playStartFlag.isAudioStart()) {
                startHeartbeat();
                playStartFlag.setAudioStart(false);
                playStartFlag.setVideoStart(false);
                if (!playStartFlag.isReportSuccess() && !ReportLogUtils.getInstance().isNeedReportFirst()) {
                    ReportLogUtils.getInstance().reportStartPlay(200, playUrl, retryCount, playStartFlag.getPlaySuccessEt(),null);
                    playStartFlag.setReportSuccess(true);
                    ReportLogUtils.getInstance().setNeedReportFirst(true);
                }
            }
        }
    }

    void setStartPosition(long startPosition) {
        // Sets both positions so onPrepared seeks there and a retry before any position poll
        // resumes from it.
        this.startPosition = startPosition;
        this.lastPosition = startPosition;
    }

    boolean isPaused() {
        // Any playback state without active playback counts, including PREPARED before start and
        // the buffering states.
        return isInPlaybackState() && !player.isPlaying();
    }

    private void setState(State state) {
        // Entering PLAYING resets retryCount, so three retries are allowed again after each
        // successful start; each change is forwarded to the state listener.
        playerState = state;

        if (state == State.PLAYING) {
            retryCount = 0;
        }

        if (playStateChangeListener != null) {
            playStateChangeListener.onPlayStateChange(state);
        }
    }

    private void scheduleBufferTimeout(int time) {
        // Replaces any pending timeout. The task runs on the Timer's own thread and only posts an
        // event, so the state checks and release happen on the main thread in onBufferTimeout.
        cancelBufferTimeout();
        bufferTimer = new Timer();
        bufferTimerTask = new TimerTask() {
            @Override
            public void run() {
                CCEventBus.getDefault().post(new PlayMessage(PlayMessage.BUFFER_TIMEOUT));
            }
        };
        bufferTimer.schedule(bufferTimerTask, time);
    }

    // #############数据统计START#############
    // 是否上报
    private boolean reportEnabled = false;
    private PlayStartFlag playStartFlag;
    private PlayTimeFlag playTimeFlag;

    /**
     * 设置回放时是否上报的开关
     */
    void setReportEnabled(boolean enabled){
        // When false, heartbeats, the render-start report and the retry and failure reports are
        // all skipped; reportReplayStart depends on firstPlay instead.
        this.reportEnabled = enabled;
    }

    // #############数据统计END#############

    public interface ReplaySpeedListener {
        /**
         * Called on the main thread about once a second with the player's TCP speed, from prepare
         * until completion, error or release.
         */
        void onBufferSpeed(float tcpSpeed);
    }

    /**
     * setState stores these values and forwards each change; onPrepared assigns PREPARED directly
     * but notifies the listener itself.
     */
    public enum State {
        /**
         * -1
         */
        ERROR(-1),
        /**
         * 0
         */
        IDLE(0),
        /**
         * 1
         */
        PREPARING(1),
        /**
         * 2
         */
        PREPARED(2),
        /**
         * 3
         */
        PLAYING(3),
        /**
         * 4
         */
        PAUSED(4),
        /**
         * 5
         */
        PLAYBACK_COMPLETED(5),
        /**
         * 6
         */
        BUFFERING(6),
        /**
         * 7
         */
        BUFFERED(7);

        State(int state) {

        }
    }

}
