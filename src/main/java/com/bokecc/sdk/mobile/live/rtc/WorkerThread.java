/*
 * Runs the Agora RtcEngine on a dedicated looper thread. run creates and configures the engine,
 * signals readiness and then loops. configEngine, preview, joinChannel and leaveChannel post their
 * engine calls to that looper, so they run in call order on one thread. Calls must come after
 * start and waitForReady, because runOnWorker drops tasks while the handler or engine is null.
 * exit posts engine destruction and quits the looper.
 */
package com.bokecc.sdk.mobile.live.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.bokecc.sdk.mobile.live.logging.ELog;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Agora连麦引擎线程：在自己的Looper线程上创建RtcEngine并依次执行配置、预览、加入和离开频道。
 */
public class WorkerThread extends Thread {
    private static final String TAG = "WorkerThread";

    private final Context context;
    private final String appKey;
    private final RtcClient.RtcConnectType connectType;
    private final IRtcEngineEventHandler eventHandler;

    /**
     * Set on the worker thread in run and read from other threads; it stays null until then.
     */
    private Handler workerHandler;
    private RtcEngine rtcEngine;
    /**
     * Guarded by this object's monitor. It becomes true even when engine creation failed, so
     * waitForReady does not hang.
     */
    private boolean ready;

    public WorkerThread(Context context, String appKey, RtcClient.RtcConnectType connectType,
                        IRtcEngineEventHandler eventHandler) {
        this.context = context;
        this.appKey = appKey;
        this.connectType = connectType;
        this.eventHandler = eventHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // Bound to this thread's looper, so every posted task runs here in post order.
        workerHandler = new Handler(Looper.myLooper());
        try {
            rtcEngine = RtcEngine.create(context, appKey, eventHandler);
            // 直播模式，观众上麦后以主播身份发流
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            // 视频默认关闭；语音连麦也收老师的视频（RtcClient在首个远端视频帧进入连麦），但不发本地视频
            rtcEngine.enableVideo();
            if (connectType == RtcClient.RtcConnectType.AUDIO) {
                rtcEngine.muteLocalVideoStream(true);
            }
        } catch (Exception e) {
            // A failed create leaves rtcEngine null, so runOnWorker drops every later task.
            ELog.e(TAG, "create rtc engine failed:" + e.getMessage());
        }
        // Readiness is signalled only after the create attempt, so waitForReady returns with
        // getRtcEngine already final: the engine, or null.
        synchronized (this) {
            ready = true;
            notifyAll();
        }
        // Processes posted tasks until exit quits the looper, after which the thread ends.
        Looper.loop();
    }

    /**
     * 阻塞直到引擎线程准备好
     */
    public synchronized void waitForReady() {
        while (!ready) {
            try {
                // Waits at most 20 ms per round and then re-checks ready, so a missed notify only
                // delays the return.
                wait(20);
            } catch (InterruptedException e) {
                // An interrupt makes it return early even if the thread is not ready.
                return;
            }
        }
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    /**
     * Sets the role and an encoder with the given dimensions at 15 fps, standard bitrate and
     * adaptive orientation.
     */
    public void configEngine(final int clientRole, final VideoEncoderConfiguration.VideoDimensions dimensions) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                rtcEngine.setClientRole(clientRole);
                rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(dimensions,
                        VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                        VideoEncoderConfiguration.STANDARD_BITRATE,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE));
            }
        });
    }

    public void preview(final boolean start, final SurfaceView view, final int uid) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                // A call with start false posts a task that does nothing. Only start sets up the
                // local canvas, whose hidden render mode crops the video to fill the view, and
                // begins preview.
                if (start) {
                    rtcEngine.setupLocalVideo(new VideoCanvas(view, Constants.RENDER_MODE_HIDDEN, uid));
                    rtcEngine.startPreview();
                }
            }
        });
    }

    public void joinChannel(final String channel, final String token, final int uid) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                // The null argument is the optional info string; the token and uid are passed as
                // given.
                rtcEngine.joinChannel(token, channel, null, uid);
                ELog.i(TAG, "joinChannel " + channel + " " + uid);
            }
        });
    }

    public void leaveChannel(final String channel) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                rtcEngine.leaveChannel();
                ELog.i(TAG, "leaveChannel " + channel);
            }
        });
    }

    /**
     * 销毁引擎并结束线程
     */
    public void exit() {
        // Before run has created the handler there is nothing to stop, so exit does nothing.
        if (workerHandler == null) {
            return;
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the field makes runOnWorker drop any later calls. RtcEngine.destroy is
                // static and releases the engine.
                if (rtcEngine != null) {
                    rtcEngine = null;
                    RtcEngine.destroy();
                }
                // Quitting lets run return and the thread finish. Tasks still queued behind this
                // one are discarded.
                Looper.myLooper().quit();
            }
        });
    }

    private void runOnWorker(Runnable task) {
        // Calls made before the engine could be created are dropped.
        if (workerHandler == null || rtcEngine == null) {
            ELog.e(TAG, "worker thread not ready");
            return;
        }
        // The task runs asynchronously, so the caller does not learn whether the engine call
        // succeeded.
        workerHandler.post(task);
    }
}
