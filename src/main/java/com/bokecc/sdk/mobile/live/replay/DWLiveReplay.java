/*
 * Plays back a recorded live session through one process-wide instance. setLoginParams builds the
 * login query, and startLogin sends it on a pool thread; a successful reply stores room, template,
 * viewer, session and push-node data and starts a local DRM server. start() then opens the push
 * socket and, on a pool thread, fetches play-URL info, chat/Q&A data and drawing data. The
 * play-URL result comes back as an event on the main thread, where the player is rebuilt and given
 * a URL chosen by line index and by video or audio-only mode. A one-second timer feeds the player
 * position to the document and drawing handlers, and onDestroy tears everything down and drops the
 * instance.
 */
package com.bokecc.sdk.mobile.live.replay;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;

import com.bokecc.sdk.mobile.drm.DESUtil;
import com.bokecc.sdk.mobile.drm.DRMServer;
import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.URLConstant;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.CheckDocMsg;
import com.bokecc.sdk.mobile.live.message.DWReplayMsg;
import com.bokecc.sdk.mobile.live.message.ErrorMsg;
import com.bokecc.sdk.mobile.live.message.PlayMessage;
import com.bokecc.sdk.mobile.live.message.ReplayPlayMsg;
import com.bokecc.sdk.mobile.live.message.ReplayTimerMsg;
import com.bokecc.sdk.mobile.live.pojo.Marquee;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.config.ReplayLineConfig;
import com.bokecc.sdk.mobile.live.replay.data.ReplayChatQAHandler;
import com.bokecc.sdk.mobile.live.replay.data.ReplayDrawFactory;
import com.bokecc.sdk.mobile.live.replay.data.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.data.ReplayPageInfoHandler;
import com.bokecc.sdk.mobile.live.replay.doc.DrawManager;
import com.bokecc.sdk.mobile.live.replay.entity.ReplayLineParams;
import com.bokecc.sdk.mobile.live.replay.entity.ReplayUrlInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLiveInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.Viewer;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;
import com.bokecc.sdk.mobile.live.socket.SocketIOPool;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.ThreadPoolManager;
import com.bokecc.sdk.mobile.live.util.VersionReportHelper;
import com.bokecc.sdk.mobile.live.util.report.ReportLogUtils;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import com.tencent.smtt.sdk.WebView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all session state in plain fields that the main thread, pool threads, socket callbacks and
 * the timer thread read and write.
 */
public class DWLiveReplay {
    private static final String TAG = "DWLiveReplay";
    /**
     * Created lazily by getInstance and set back to null in onDestroy, so the next getInstance
     * builds a new object that registers on the event bus again.
     */
    private static DWLiveReplay instance;
    private Context context;
    private DWLiveReplayListener replayListener;
    private DWLiveReplayLoginListener loginListener;
    /**
     * Timeout in milliseconds (10 * 1000 = 10000) used by both the login request and the play-info
     * request.
     */
    private int timeoutMillis = 10 * 1000;
    /**
     * Query parameters for the login URL: setLoginParams clears and refills them, and onDestroy
     * clears them.
     */
    private Map<String, String> requestParams = new HashMap<String, String>();
    private ReplayChatQAHandler chatQaHandler;
    private RoomInfo roomInfo;
    private TemplateInfo templateInfo;
    private Viewer viewer;
    private String videoId;
    private ReplayLiveInfo liveInfo;
    private String encryptRecordId;
    /**
     * Last position, in seconds, passed to updateDrawPosition. A smaller new value means the user
     * sought backwards, and the document state is reset.
     */
    private long previousPosition = 0;
    private ReplayErrorListener replayErrorListener;
    /**
     * Chooses which URL list preparePlayer reads: the video list when true, the audio list when
     * false. disableVideo clears it, and line changes may set it again.
     */
    private boolean playVideo = true;
    /**
     * Set by the socket "error" event and read by the "disconnect" event, which does not report a
     * disconnect that follows an error while connected.
     */
    private boolean socketErrored = false;
    private boolean socketConnected = false;
    /**
     * Lets connect_error tell the first failure before any connect (reported as 400) from later
     * failures (402).
     */
    private boolean socketConnectedOnce = false;
    private Socket socket;
    private DWReplayPlayer replayPlayer;
    /**
     * Set by stop and cleared by start. Work still running when stop is called checks it and drops
     * its result: the play-info reply, the play-URL event and the timer-start event.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Read at the top of every timer tick, so a tick that fires after stopPlayTimer has begun does
     * nothing.
     */
    private AtomicBoolean timerStopped = new AtomicBoolean(false);
    private Timer playTimer;
    private TimerTask playTimerTask;
    private ReplayPageInfoHandler pageInfoHandler;
    private ReplayDrawInterface drawInterface;
    private DRMServer drmServer;
    /**
     * Read from the login data, or 1 when the key is absent. It is passed with the video duration
     * to the draw interface.
     */
    private int drawRequestTime;
    private String pusherUrl;
    private String sessionId;
    private DocView docView;
    private DocImageView docImageView;
    private String roomId;
    private String userId;
    private String liveId;
    private String recordId;
    /**
     * Optional login value. When it is non-empty and not "0", the document URL carries watermark
     * and identity parameters.
     */
    private String fileProcess;
    private ReplayUrlInfo urlInfo;
    /**
     * Holds the index of the current line into the video or audio URL list. Line changes and
     * retries move it.
     */
    private ReplayLineParams lineParams = new ReplayLineParams();
    /**
     * Time of the last accepted manual line change. Both change methods use it to enforce a 3000
     * ms gap.
     */
    private long lastLineChangeTime = 0;
    /**
     * Position the rebuilt player starts from, in the player's position units (the timer divides
     * the same units by 1000 to get seconds). stop resets it to 0, and setLastPosition and line
     * changes overwrite it.
     */
    private long currentPosition = 0;
    /**
     * The login task that may still be pending. startLogin keeps it so that a repeated call
     * cancels the earlier one first.
     */
    private Runnable loginRunnable;


    private DWLiveReplay() {
        ELog.d(TAG, "DWLiveReplay init");
        CCEventBus.getDefault().register(this);
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static DWLiveReplay getInstance() {
        if (null == instance) {
            synchronized (DWLiveReplay.class) {
                if (null == instance) {
                    instance = new DWLiveReplay();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the listener and context first, then attaches the doc view and the player only when
     * each is non-null. The doc view is loaded only if login has already set templateInfo.
     */
    public void setReplayParams(final DWLiveReplayListener replayListener,
                                final Context context,
                                final DWReplayPlayer replayPlayer,
                                final DocView docView) {
        setReplayParams(replayListener, context.getApplicationContext());
        if (docView != null) {
            setReplayDocView(docView);
        }
        if (replayPlayer != null) {
            setReplayPlayer(replayPlayer);
            replayPlayer.setReportEnabled(true);
        }
    }

    public void setReplayParams(final DWLiveReplayListener replayListener,
                                final Context context) {
        // Prefers the engine's context. The given context's application context is used only when
        // the engine has none.
        this.context = DWLiveEngine.getInstance().getContext();
        if (this.context == null && context != null) {
            this.context = context.getApplicationContext();
        }
        this.replayListener = replayListener;
    }

    /**
     * 设置回放Docview
     *
     * @param mDocView
     */
    public void setReplayDocView(final DocView mDocView) {
        // The view is stored before the checks below, so onDestroy, docApplyNewConfig and
        // requestReplayData still see it even when loading is skipped for lack of a template.
        docView = mDocView;
        if (docView == null) {
            ELog.e(TAG, "setReplayDocView failed mDocView == null");
            return;
        }
        if (templateInfo == null) {
            ELog.e(TAG, "templateInfo is null please call login first");
            return;
        }

        // Only logs. Whether anything loads is decided by the pdfView flag below.
        if (!templateInfo.hasDoc()) {
            ELog.i(TAG, "TemplateInfo Doc is not available");
        }

        // Loads only when the template's pdfView is "1". The URL is the base plus display mode, a
        // millisecond timestamp and a watermark part. An empty fileProcess or "0" gives
        // "&waterMark=0", while a value such as "1" gives "&waterMark=1" plus token, type=2, room,
        // account and record ids.
        if (templateInfo != null && "1".equals(templateInfo.getPdfView())) {
            docImageView = docView.getImageView();
            docImageView.setFastDoc(true);
            docImageView.setVisibility(View.GONE);
            String url = URLConstant.BASE_DP_URL
                    + roomInfo.getDocumentDisplayMode()
                    + "&t="
                    + System.currentTimeMillis()
                    + (TextUtils.isEmpty(fileProcess) ? "&waterMark=0"
                    : "0".equals(fileProcess) ? "&waterMark=0"
                    : "&waterMark=" + fileProcess + "&token=" + sessionId + "&type=2&roomId=" + roomId + "&acountId=" + userId + "&recordId=" + recordId);
            // The load result is reported back through event-bus error messages; see
            // onReceiveErrorMsg for the DP_LOAD_FAILED case.
            docView.loadDpFramework(url);
            docView.setDocFitWidth(isDocFitWidth());
            // Starts the page-info request on a pool thread; firstLoad=true is handed to the new
            // page handler.
            initPageInfo(true);
        }
    }


    /**
     * 设置回放播放器
     *
     * @param replayPlayer
     */
    public void setReplayPlayer(DWReplayPlayer replayPlayer) {
        // Each player that is set is marked as a first play and has reporting turned on.
        this.replayPlayer = replayPlayer;
        if (null != this.replayPlayer) {
            replayPlayer.setFirstPlay(true);
            replayPlayer.setReportEnabled(true);
        }
    }

    /**
     * 设置登陆参数
     *
     * @param listener
     * @param loginInfo
     */
    public void setLoginParams(final DWLiveReplayLoginListener listener,
                               final ReplayLoginInfo loginInfo) {
        // Cleared first so that a second login does not keep keys from the previous one, such as a
        // groupid that is no longer given.
        if (requestParams != null) {
            requestParams.clear();
        }

        // With null info the method returns with requestParams empty and with the earlier ids
        // still in the fields.
        if (loginInfo == null) {
            ELog.e(TAG, "login info is null...");
            return;
        }

        // Missing ids are only logged; the values are stored and sent anyway.
        if (TextUtils.isEmpty(loginInfo.getRoomId()) || TextUtils.isEmpty(loginInfo.getUserId())) {
            ELog.e(TAG, "roomId or userId is empty...");
        }

        if (TextUtils.isEmpty(loginInfo.getLiveId()) && TextUtils.isEmpty(loginInfo.getRecordId())) {
            ELog.e(TAG, "liveId and recordId is empty...");
        }

        loginListener = listener;
        roomId = loginInfo.getRoomId();
        userId = loginInfo.getUserId();
        liveId = loginInfo.getLiveId();
        recordId = loginInfo.getRecordId();

        if (requestParams == null) {
            requestParams = new HashMap<String, String>();
        }
        // 必需参数
        requestParams.put("userid", userId);
        requestParams.put("roomid", roomId);
        requestParams.put("liveid", liveId);
        requestParams.put("recordid", recordId);
        requestParams.put("viewername", loginInfo.getViewerName());
        requestParams.put("viewertoken", loginInfo.getViewerToken());
        // 随版本号更新而变化的参数
        VersionReportHelper.appendReplayVersionInfo(requestParams);
        // groupid is optional and is sent only when non-empty.
        if (!TextUtils.isEmpty(loginInfo.getGroupId())) {
            // 可选参数
            requestParams.put("groupid", loginInfo.getGroupId());
        }
    }

    public Viewer getViewer() {
        return this.viewer;
    }

    /**
     * 供Activity/Fragment生命周期调用
     */
    public void onDestroy() {
        // Flags, listener and params are cleared, and the bus is unregistered and the instance
        // dropped, before stop() runs. After that, getInstance returns a new object, so this one
        // should not be reused.
        ELog.d(TAG, "onDestroy...");

        socketErrored = false;
        socketConnected = false;
        socketConnectedOnce = false;
        replayListener = null;
        requestParams.clear();

        CCEventBus.getDefault().unregister(this);
        DWLiveReplay.instance = null;
        ThreadPoolManager.getInstance().destroy();

        // stop() halts the timer, player, socket and DRM stream and clears the handler data before
        // the objects below are released.
        stop();

        if (null != replayPlayer) {
            replayPlayer.destroy();
            replayPlayer = null;
        }

        if (docImageView != null) {
            docImageView = null;
        }

        if (docView != null) {
            // Pending messages on the doc view's handler are removed before the view is released.
            if (docView.getHandler() != null) {
                docView.getHandler().removeCallbacksAndMessages(null);
            }
            // On KitKat and later the web view is switched to a software layer before
            // docView.release().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView webView = docView.getWebView();
                if (webView != null) {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            docView.release();
            docView = null;
        }

        if (pageInfoHandler != null) {
            pageInfoHandler = null;
        }
        if (chatQaHandler != null) {
            chatQaHandler = null;
        }
        if (drawInterface != null) {
            drawInterface.release();
            drawInterface = null;
        }
        // Releases the shared draw manager as well as this object's draw interface.
        DrawManager.get().release();

        // Unlike stop(), which only disconnects the current stream, this stops the DRM server
        // fully; the next login creates a new one.
        if (drmServer != null) {
            drmServer.stop();
            drmServer = null;
        }

        ReportLogUtils.getInstance().destroy();

        if (socket != null) {
            SocketIOPool.disConnectSocket();
            socket = null;
        }
    }

    /**
     * 设置错误回调
     *
     * @param replayErrorListener
     */
    public void setReplayErrorListener(ReplayErrorListener replayErrorListener) {
        this.replayErrorListener = replayErrorListener;
    }

    /**
     * 设置不播放视频
     */
    public void disableVideo() {
        playVideo = false;
    }

    public ReplayLiveInfo getReplayLiveInfo() {
        return liveInfo;
    }

    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public void setLastPosition(long lastPosition) {
        this.currentPosition = lastPosition;
    }

    /**
     * 开始回放
     */
    public void start() {
        // A missing listener only logs a warning, and playback still starts.
        if (replayListener == null) {
            // 仅提醒，不阻断
            ELog.w(TAG, "replayListener未设置，聊天、问答等回调事件将不被触发");
        }
        // roomInfo is set only by a successful login parse, so start does nothing before login
        // completes.
        if (getRoomInfo() == null) {
            ELog.e(TAG, "roomInfo is null, please login first");
            return;
        }
        // Cleared before any async work begins, so the results of this start are not discarded as
        // stale.
        stopped.set(false);
        // Already playing: nothing to do. Paused: restart the timer and resume, which reconnects
        // the socket, rather than reloading everything.
        if (replayPlayer != null && replayPlayer.isPlaying()) {
            return;
        }
        if (replayPlayer != null && replayPlayer.isPaused()) {
            startPlayTimer();
            resume();
            return;
        }

        ELog.i(TAG, "....replay start...");

        // 预先启动
        initSocket();

        // Creates the draw interface and chat handler before requestVideoInfo, because
        // parsePlayResult passes the duration to drawInterface. requestReplayData needs both
        // objects. If stop runs during the play-info request, requestVideoInfo returns early but
        // requestReplayData still runs. Any exception, including one from a missing template,
        // reaches the listener as PROCESS_FAIL.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    drawInterface = ReplayDrawFactory
                            .getRePlayDrawManager(DWLiveEngine.getInstance()
                                    .getContext());
                    chatQaHandler = new ReplayChatQAHandler();
                    requestVideoInfo();
                    requestReplayData();
                } catch (Exception e) {
                    notifyException(new DWLiveException(ErrorCode.PROCESS_FAIL,
                            "返回信息失败"));
                }
            }
        });
    }

    public void start(Surface surface) {
        // The surface is updated only when both the player and the surface are non-null; start()
        // then follows its usual path.
        if (replayPlayer != null && surface != null) {
            replayPlayer.updateSurface(surface);
        }
        start();
    }

    /**
     * 停止播放
     */
    public void stop() {
        ELog.d(TAG, "stop...");
        // Set first so that callbacks already in flight (the play-info reply, the play-URL event,
        // timer start) see the stop and drop their work.
        stopped.set(true);
        stopPlayTimer();

        if (replayPlayer != null) {
            replayPlayer.stop();
        }
        if (socket != null) {
            // Cleared like in pause(), so a later initSocket builds a new socket in the pool.
            SocketIOPool.disConnectSocket();
            socket = null;
        }
        if (drmServer != null) {
            drmServer.disconnectCurrentStream();
        }
        if (pageInfoHandler != null) {
            pageInfoHandler.clearData();
        }
        if (chatQaHandler != null) {
            chatQaHandler.clearData();
        }

        // Both positions return to 0, so the next start plays from the beginning unless
        // setLastPosition is called first.
        currentPosition = 0;
        previousPosition = 0;
    }

    /**
     * 暂停播放
     */
    public void pause() {
        // The socket is dropped but the timer keeps running; each tick skips its work because the
        // player is not playing.
        ELog.d(TAG, "call pause");
        if (replayPlayer != null) {
            replayPlayer.pause();
        }
        if (socket != null) {
            SocketIOPool.disConnectSocket();
            socket = null;
        }
    }


    /**
     * 继续播放
     */
    public void resume() {
        ELog.d(TAG, "call resume");
        // Acts only when the player reports paused, and reconnects the socket before the player
        // resumes.
        if (replayPlayer != null && replayPlayer.isPaused()) {
            initSocket();
            replayPlayer.resume();
        }
    }

    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    /**
     * 启动一次登录请求
     */
    public void startLogin() {
        // Without a login listener no request is sent, because results can only be delivered
        // through it.
        if (loginListener == null) {
            ELog.e(DWLiveReplay.class, "replay login listener == null");
            return;
        }
        // Cancels a login task that has not run yet, so repeated calls do not send several
        // requests.
        if (loginRunnable != null) {
            ThreadPoolManager.getInstance().cancel(loginRunnable);
        }

        ReportLogUtils.getInstance().setBaseData(roomId, userId, 1);
        ReportLogUtils.getInstance().startLogin();

        loginRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs the network request on a pool thread. A JSON error becomes
                    // LOGIN_FAILED. A DWLiveException is passed on as is, and sent to
                    // reportLoginError only when its code is not LOGIN_FAILED. A
                    // NullPointerException is reported inside loginRequest and rethrown, and is
                    // not caught here.
                    loginRequest();
                } catch (JSONException e) {
                    ReportLogUtils.getInstance().reportLoginError(
                            "JSONException");
                    if (loginListener != null) {
                        loginListener.onException(new DWLiveException(
                                ErrorCode.LOGIN_FAILED, "登陆失败"));
                    }
                } catch (DWLiveException e) {
                    if (e.getErrorCode() != ErrorCode.LOGIN_FAILED) {
                        ReportLogUtils.getInstance().reportLoginError(
                                e.getMessage());
                    }

                    if (loginListener != null) {
                        loginListener.onException(e);
                    }
                }
            }
        };
        ThreadPoolManager.getInstance().execute(loginRunnable);
    }

    /**
     * 改变回放视频线路
     *
     * @param lineNum 默认线路为0，请确保传入合法值
     */
    @Deprecated
    public void changeLineWithNum(final int lineNum,
                                  final ReplayLineSwitchListener listener) {
        // Throttle with an inclusive 3000 ms window. If the last accepted change was at t=10000, a
        // call at t=13000 (difference 3000) gets -2, and a call at t=13001 continues.
        if (System.currentTimeMillis() - lastLineChangeTime <= 3000) {
            if (listener != null) {
                listener.onChangeLine(-2, lineParams.getLineNum());
            }
            return;
        }

        // && binds tighter than ||, so a negative index is always rejected, while the upper bound
        // is checked only once urlInfo exists. With 3 video URLs, indices 0 to 2 pass and 3 gets
        // -1.
        if (urlInfo != null && lineNum > urlInfo.videoSecureUrls.size() - 1
                || (lineNum < 0)) {
            if (listener != null) {
                listener.onChangeLine(-1, lineParams.getLineNum());
            }
            return;
        }
        // The time and index are stored before the player check, so with no player the index still
        // changes and the throttle window still starts, even though -1 is returned.
        lastLineChangeTime = System.currentTimeMillis();
        lineParams.setLineNum(lineNum);
        if (replayPlayer != null) {
            // Forces video mode. The current position is captured, the player is rebuilt at that
            // position, and preparePlayer(true, false) restarts it on the chosen line without
            // moving the index.
            playVideo = true;
            currentPosition = replayPlayer.getCurrentPosition();
            replayPlayer.release();
            replayPlayer.createPlayer();
            replayPlayer.setStartPosition(currentPosition);
            preparePlayer(true, false);

            if (listener != null) {
                listener.onChangeLine(0, lineParams.getLineNum());
            }
        } else {
            if (listener != null) {
                listener.onChangeLine(-1, lineParams.getLineNum());
            }
        }

    }

    /**
     * 根据播放参数改变播放线路
     *
     * @param replayLineConfig 线路配置
     * @param listener         数据回调
     */
    public void changeLineWithPlayParameter(
            final ReplayLineConfig replayLineConfig,
            final ReplayLineSwitchListener listener) {
        // 间隔时间不能低于3s，间隔时间内发起的切换回调-2
        if (System.currentTimeMillis() - lastLineChangeTime <= 3000) {
            if (listener != null) {
                listener.onChangeLine(-2, lineParams.getLineNum());
            }
            return;
        }

        // urlInfo comes from the play-info request started by start(), so every change attempted
        // before that reply arrives returns -1.
        if (urlInfo == null) {
            if (listener != null) {
                listener.onChangeLine(-1, lineParams.getLineNum());
            }
            return;
        }

        if (replayLineConfig == null) {
            if (listener != null) {
                listener.onChangeLine(-1, lineParams.getLineNum());
            }
            return;
        }

        // The index is checked against the audio list when the config disables video, and against
        // the video list otherwise. With 2 audio URLs and video disabled, index 2 gets -1.
        if (replayLineConfig.isDisableVideo()) {
            if (replayLineConfig.getReplayLineConfig().getLineNum() > urlInfo.audioSecureUrls.size() - 1
                    || (replayLineConfig.getReplayLineConfig().getLineNum() < 0)) {
                if (listener != null) {
                    listener.onChangeLine(-1, lineParams.getLineNum());
                }
                return;
            }

        } else {
            if (replayLineConfig.getReplayLineConfig().getLineNum() > urlInfo.videoSecureUrls.size() - 1
                    || (replayLineConfig.getReplayLineConfig().getLineNum() < 0)) {
                if (listener != null) {
                    listener.onChangeLine(-1, lineParams.getLineNum());
                }
                return;
            }
        }

        // From here on the change counts as accepted: the throttle window starts and the line
        // index is stored even if no player exists.
        lastLineChangeTime = System.currentTimeMillis();

        // 设置线路
        lineParams.setLineNum(replayLineConfig.getReplayLineConfig().getLineNum());
        if (replayPlayer != null) {
            currentPosition = replayPlayer.getCurrentPosition();
            replayPlayer.release();
            replayPlayer.createPlayer();
            replayPlayer.setStartPosition(currentPosition);
            // playVideo is set from the config before preparePlayer, so the matching URL list is
            // read.
            playVideo = !replayLineConfig.isDisableVideo();
            preparePlayer(true, false);
            if (listener != null) {
                listener.onChangeLine(0, lineParams.getLineNum());
            }
        } else {
            if (listener != null) {
                listener.onChangeLine(-1, lineParams.getLineNum());
            }
        }

    }

    /**
     * 已废弃
     */
    @Deprecated
    public void recoverDoc() {
    }

    public void docApplyNewConfig(Configuration newConfig) {
        // Configuration changes reach the doc view only when it exists and the template's pdfView
        // is "1", the same condition under which it was loaded.
        if (null != docView && null != templateInfo && "1".equals(templateInfo.getPdfView())) {
            docView.onConfigurationChanged(newConfig);
        }
    }

    /**
     * 改变文档背景色
     *
     * @param colorStr
     */
    public void changeDocBackgroundColor(final String colorStr) {
        if (docView != null) {
            docView.changeBackgroundColor(colorStr);
        }
    }

    /**
     * 设置画面显示模式
     *
     * @param type
     */
    public void setDocScaleType(DocView.ScaleType type) {
        if (pageInfoHandler != null) {
            pageInfoHandler.setDocScaleType(type);
        }
    }

    @Deprecated
    public void setDocTimerInterval(final long timeInterval) {
    }

    public float getSpeed() {
        // Returns 0 when no player is set.
        if (replayPlayer != null) {
            return replayPlayer.getSpeed(1);
        }
        return 0;
    }

    /**
     * 改变回放倍数
     *
     * @param speed
     */
    public void setSpeed(float speed) {
        if (replayPlayer != null) {
            replayPlayer.setSpeed(speed);
        }
    }

    /**
     * 是否等宽显示
     */
    public boolean isDocFitWidth() {
        // Fit-width display is room display mode 2; the answer is false before login.
        if (roomInfo == null) {
            return false;
        }
        return roomInfo.getDocumentDisplayMode() == 2;
    }

    /**
     * 是否播放视频
     *
     * @return
     */
    public boolean isPlayVideo() {
        return playVideo;
    }

    /**
     * 重试拉流
     *
     * @param position        seek位置
     * @param shouldSetSource 是否更新视频源
     */
    public void retryReplay(long position, boolean shouldSetSource) {
        // With no network, only a NETWORK_ERROR play message is posted, and the position and line
        // are left unchanged.
        if (!NetworkUtils.isNetworkAvailable(DWLiveEngine.getInstance().getContext())) {
            CCEventBus.getDefault().post(new PlayMessage(PlayMessage.NETWORK_ERROR));
            return;
        }

        ELog.i(TAG, "...retryReplay...: pos=" + position + " updateStream =" + shouldSetSource);
        // The retry position becomes currentPosition, which preparePlayer passes to the player as
        // the start position.
        setLastPosition(position);
        if (shouldSetSource) {
            if (replayPlayer != null) {
                preparePlayer(true, false);
            }
        } else {
            if (replayPlayer != null) {
                replayPlayer.release();
                replayPlayer.createPlayer();
                replayPlayer.setStartPosition(currentPosition);
                preparePlayer(true, true);
            }
        }
    }


    private void initSocket() {
        // Listeners are attached only when a new socket is taken from the pool. A kept socket is
        // only reconnected below. pusherUrl comes from login.
        if (socket == null) {
            ReportLogUtils.getInstance().startConnect();
            ELog.d(TAG, "start initSocketIO");
            socket = SocketIOPool.getSocketIO(pusherUrl, new IO.Options());
            if (null != socket) {
                // A successful connect reports 200 with the push URL and marks the socket as
                // connected at least once.
                socket.on("connect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ELog.i(TAG, "socket: Connected");
                        ReportLogUtils.getInstance().reportPusher(200, pusherUrl);
                        socketConnected = true;
                        socketConnectedOnce = true;
                    }
                }).on("connect_error", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ELog.i(TAG, "socket: connect error");
                        socketConnected = false;
                        // The first failure before any connect reports 400 and sets the flag.
                        // Every later failure, or one after a successful connect, reports 402.
                        if (socketConnectedOnce) {
                            ELog.i(TAG, "socket:onConnectError");
                            ReportLogUtils.getInstance().reportPusher(402, null);
                        } else {
                            ELog.i(TAG, "socket:onConnectError");
                            socketConnectedOnce = true;
                            ReportLogUtils.getInstance().reportPusher(400, null);
                        }

                    }
                }).on("disconnect", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ELog.i(TAG, "socket: disconnect");
                        // 判断是否是断网引起的断开，都调用disconnect
                        if (socketConnected && socketErrored) {
                            ELog.i(TAG, "socket:onDisconnect 断网不上报");
                        } else {
                            ReportLogUtils.getInstance().reportPusher(404, pusherUrl);
                            ELog.i(TAG, "socket:onDisconnect 上报");
                        }
                        socketErrored = false;
                        socketConnected = false;
                    }
                }).on("reconnect_failed", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        ReportLogUtils.getInstance().reportPusher(402, null);
                        ELog.i(TAG, "DWLiveReplay Socket reconnect fail");
                    }
                }).on("error", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Marks the error so the following disconnect is not reported a second
                        // time, and reports 400 with the push URL.
                        socketErrored = true;
                        ReportLogUtils.getInstance().reportPusher(400, pusherUrl);
                        ELog.i(TAG, "socket: error");
                    }
                });

            }
        }
        // Connects only when the socket is not already connected, so repeated start or resume
        // calls do not reconnect a live socket.
        if (socket != null && !socket.connected()) {
            socket.connect();
        }
    }

    /**
     * 登陆回放直播间，同时获取相关配置信息
     *
     * @throws JSONException
     * @throws DWLiveException
     */
    private void loginRequest() throws JSONException, DWLiveException {
        // Login URL is the login base plus the query string built from requestParams. The raw
        // reply is reported before parsing, and a NullPointerException during parsing is reported
        // again with the raw reply, then rethrown.
        final String url = URLConstant.URL_LOGIN + "?"
                + HttpUtil.createQueryString(requestParams);
        ELog.e(TAG, "[-->start<--] login...");
        String result = DWHttpRequest.retrieve(url, timeoutMillis);
        ReportLogUtils.getInstance().reportLogin(result);
        try {
            parseLoginResult(result);
        } catch (NullPointerException e) {
            ReportLogUtils.getInstance().reportLoginError(result);
            throw e;
        }
    }

    private void resetPageInfo() {
        if (pageInfoHandler != null) {
            pageInfoHandler.resetDocInfo();
        }
    }

    private void startDrmServer() {
        // Created at most once per instance. An IOException from start is only printed, and the
        // object is kept anyway.
        if (drmServer == null) {
            drmServer = new DRMServer();
            try {
                drmServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void startPlayTimer() {
        // Any running timer is stopped first, so only one timer drives the document.
        stopPlayTimer();
        playTimer = new Timer();
        playTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (timerStopped.get()) {
                    return;
                }
                if (replayPlayer != null && replayPlayer.isPlaying()) {
                    if (docView != null) {
                        // Milliseconds to whole seconds: a player position of 65432 gives 65.
                        // Drawing runs only while the player is playing and a doc view exists.
                        long position = replayPlayer.getCurrentPosition() / 1000;
                        try {
                            updateDrawPosition(position);
                        } catch (JSONException e) {
                            ELog.e(TAG, "startPlayTimer" + e.toString());
                        }
                    }
                }

            }
        };
        // First tick after 10 ms, then every 1000 ms. timerStopped is cleared only after
        // scheduling, so a tick that runs before the clear returns without work.
        playTimer.schedule(playTimerTask, 10, 1000);
        timerStopped.set(false);
    }

    private void stopPlayTimer() {
        // The flag is set before cancelling, so a tick already running on the timer thread exits
        // at its first check.
        timerStopped.set(true);
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }

        if (playTimerTask != null) {
            playTimerTask.cancel();
            playTimerTask = null;
        }
    }

    private void parseLoginResult(String result) throws JSONException,
            DWLiveException {
        // A null reply and a reply with success=false both become LOGIN_FAILED, the latter with
        // the server's msg. A required key that is missing, such as sessionId, makes org.json
        // throw JSONException, which startLogin also maps to LOGIN_FAILED.
        if (result == null) {
            ELog.e(TAG, "parseLoginResult result is null");
            throw new DWLiveException(ErrorCode.LOGIN_FAILED, "登陆失败");
        }

        JSONObject jsonObject = new JSONObject(result);
        if (!jsonObject.getBoolean("success")) {
            ELog.e(TAG, "parseLoginResult  isSuccess = false");
            throw new DWLiveException(ErrorCode.LOGIN_FAILED,
                    jsonObject.getString("msg"));
        }

        JSONObject jsonData = jsonObject.getJSONObject("datas");
        encryptRecordId = jsonData.getString("encryptRecordId");
        sessionId = jsonData.getString("sessionId");
        this.templateInfo = new TemplateInfo(jsonData.getJSONObject("template"));
        this.roomInfo = new RoomInfo(jsonData.getJSONObject("room"));
        this.viewer = new Viewer(jsonData.getJSONObject("viewer"));

        JSONObject jsonLive = jsonData.getJSONObject("live");
        if (jsonLive != null) {
            // videoId and encryptRecordId are the ids requestVideoInfo later sends to fetch the
            // play URLs.
            videoId = jsonLive.getString("encryptRecordvideoId");
            this.liveInfo = new ReplayLiveInfo(jsonLive);
        }
        if (jsonData.has("drawRequestTime")) {
            drawRequestTime = jsonData.getInt("drawRequestTime");
        } else {
            drawRequestTime = 1;
        }

        // The primary push node is tried first, and the backup is used only when the primary gives
        // an empty URL.
        JSONObject jsonPusherNode = jsonData.getJSONObject("pusherNode");
        if (jsonPusherNode != null) {
            String encryptRoomId = jsonData.getString("encryptRoomId");
            pusherUrl = SocketIOHelper.getReplayPusherUrl(jsonPusherNode, sessionId, true,
                    "primary", encryptRoomId);
            if (TextUtils.isEmpty(pusherUrl)) {
                pusherUrl = SocketIOHelper.getReplayPusherUrl(jsonPusherNode, sessionId, true,
                        "backup", encryptRoomId);
            }
        }

        if (jsonData.has("fileProcess")) {
            fileProcess = jsonData.getString("fileProcess");
        }

        // When the room's marquee is on and the viewer carries none, a default marquee is built
        // from the viewer name quoted as a JSON string: the name Tom becomes "\"Tom\"".
        if (roomInfo.getOpenMarquee() == 1) {
            if (this.viewer.getMarquee() == null) {
                // 如果未能从viewer中拿到跑马灯信息，则使用该用户的名字作为跑马灯的内容
                String name = viewer.getName();
                String defaultMarquee = Marquee.getDefault(JSONObject.quote(name));
                this.viewer.setMarquee(new Marquee(defaultMarquee));
            }
        }

        ELog.i(TAG, "parseLoginResult success...");
        // The DRM server starts only when a login listener exists, before the three onLogin
        // overloads are called in turn. preparePlayer needs it later for the proxy port.
        if (loginListener != null) {
            startDrmServer();
            loginListener.onLogin(this.templateInfo);
            loginListener.onLogin(templateInfo, this.viewer.getMarquee());
            loginListener.onLogin(templateInfo, this.viewer);
        }
    }

    private void requestReplayData() throws JSONException {
        // Params shared by the chat/Q&A and draw requests. recordid is added only when non-empty.
        Map<String, String> param = new HashMap<String, String>();
        param.put("userid", userId);
        param.put("roomid", roomId);
        param.put("liveid", liveId);

        if (!TextUtils.isEmpty(recordId)) {
            param.put("recordid", recordId);
        }

        // 获取聊天、问答信息
        if ("1".equals(templateInfo.getChatView())
                || "1".equals(templateInfo.getQaView())) {
            chatQaHandler.setReplayParams(param);
            try {
                chatQaHandler.requestChatQa(replayListener);
            } catch (DWLiveException e) {
                notifyException(e);
            }
        }

        ELog.i(TAG, "getReplayMetas");

        drawInterface.setReplayParams(param);
        drawInterface.requestDraw();

        // The document timer starts through an event and not directly. The handler runs on the
        // main thread and ignores the event if stop has been called.
        if ("1".equals(templateInfo.getPdfView()) && docView != null) {
            resetPageInfo();
            // 启动文档播放timer
            CCEventBus.getDefault().post(new ReplayTimerMsg(ReplayTimerMsg.TIMER_START));
        }

        // onInitFinished is called last, after all the requests above have been started or made.
        if (replayListener != null) {
            replayListener.onInitFinished();
        }
    }

    /**
     * 申请播放地址
     */
    private void requestVideoInfo() {
        String returnData;
        // Random value from 0 to 9999 sent as rnd. The other params use the encrypted ids and
        // sessionId from login.
        final int rnd = new Random().nextInt(10000);

        Map<String, String> param = new HashMap<String, String>();
        param.put("accountId", userId);
        param.put("videoid", videoId);
        param.put("recordId", encryptRecordId);
        param.put("rnd", "" + rnd);
        param.put("terminal", "4"); // 获取安卓下载加密视频地址
        param.put("mp4", "1"); // 使用mp4文件
        param.put("token", sessionId);

        final String urlPlay = URLConstant.URL_GET_REPLAY_INFO + "?"
                + HttpUtil.createQueryString(param);
        returnData = DWHttpRequest.retrieve(urlPlay, timeoutMillis);
        // A reply that arrives after stop is dropped without parsing or events.
        if (stopped.get()) {
            ELog.e(TAG, "getVideoInfo：当前回放已经被stop,该次请求作废");
            return;
        }
        ReportLogUtils.getInstance().reportReplayStartPlay(returnData);
        parsePlayResult(returnData);
        // Posted after every request not dropped by stop, including ones parsePlayResult reported
        // as failed. onPrepareSuccess handles it on the main thread and rebuilds the player.
        CCEventBus.getDefault().post(new DWReplayMsg(DWReplayMsg.ON_GET_PLAY_URL_SUCCESS, returnData));

        ELog.i(TAG, "[-->end<--] get video info");
    }

    private int getDrmPort() {
        // Requires drmServer, which is created at login. preparePlayer calls this only when the
        // play info carries a PCM token.
        return drmServer.getPort();
    }

    private void notifyException(DWLiveException e) {
        if (replayListener != null) {
            replayListener.onException(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeToCheckDoc(CheckDocMsg msg) {
    }

    /**
     * Synchronized because it runs on the timer thread while other threads replace the handlers. A
     * backward seek, for example from a previous 120 to 30, resets the document info first.
     */
    private synchronized void updateDrawPosition(long time)
            throws JSONException {
        if (previousPosition > time) {
            ELog.e(TAG, "previousPosition > time, reset draw info");
            resetPageInfo();
        }

        // At time 0 the page step is skipped, but the draw interface still receives the position
        // along with the current page change.
        if (pageInfoHandler != null && time > 0) {
            pageInfoHandler.showDocDraw(time);
        }
        if (drawInterface != null && pageInfoHandler != null) {
            ReplayPageChange pageChange = (ReplayPageChange) pageInfoHandler
                    .getCurrentPageChange();
            drawInterface.showDocDraw(docView, time, pageChange, encryptRecordId);
        }
        // Stored last, so the next call compares against this tick's position.
        previousPosition = time;
    }

    private void initPageInfo(final boolean firstLoad) {
        // Each call builds a new page handler on a pool thread and replaces the previous one. The
        // doc view is attached only for pdfView "1", and the task cancels itself in the pool when
        // it finishes.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                pageInfoHandler = new ReplayPageInfoHandler();
                pageInfoHandler.setFirstLoadDocView(firstLoad);
                Map<String, String> param = new HashMap<String, String>();
                param.put("userid", userId);
                param.put("roomid", roomId);
                param.put("liveid", liveId);

                if (!TextUtils.isEmpty(recordId)) {
                    param.put("recordid", recordId);
                }
                try {
                    pageInfoHandler.setReplayParams(true, param);

                    if (templateInfo != null
                            && "1".equals(templateInfo.getPdfView())
                            && docView != null) {
                        pageInfoHandler.setDocView(docView);
                    }
                    pageInfoHandler.requestMainInfo(context, replayListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }

    /**
     * 解析播放地址
     */
    private void parsePlayResult(final String result) {
        // A null reply, success=false, a JSON or null-pointer error, and an empty URL list for the
        // current mode are all reported as GET_PLAY_URL_FAILED; the first two paths return before
        // urlInfo is replaced.
        ELog.i(TAG, "PlayResult:" + result);
        if (result == null) {
            ELog.e(TAG, "parsePlayResult Error");
            notifyException(new DWLiveException(
                    ErrorCode.GET_PLAY_URL_FAILED, "获取回放地址失败"));
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (!jsonObject.getBoolean("success")) {
                JSONObject jsonObjectError = jsonObject.getJSONObject("error");
                String errorMessage = jsonObjectError != null ? jsonObjectError
                        .getString("message") : "获取播放地址失败";
                notifyException(new DWLiveException(
                        ErrorCode.GET_PLAY_URL_FAILED, errorMessage));
                return;
            }

            JSONObject dataObject = jsonObject.getJSONObject("data");
            // urlInfo is replaced and the line counts are reported to the listener before the
            // emptiness check, so the listener can hear of zero lines and then of a failure.
            urlInfo = new ReplayUrlInfo(dataObject);
            if (replayListener != null) {
                replayListener.numberOfReceivedLines(urlInfo.videoSecureLines.size());
                replayListener.numberOfReceivedLinesWithVideoAndAudio(urlInfo.videoSecureLines, urlInfo.audioSecureLines);
            }
            if (drawInterface != null) {
                drawInterface.setDrawSuggestInfo(urlInfo.getDuration(), drawRequestTime);
            }

            boolean isUrlExist = false;
            // Only the list matching the current mode has to be non-empty. Audio-only mode with no
            // video URLs still succeeds.
            if (playVideo) {
                isUrlExist = urlInfo.videoSecureUrls.size() > 0;
            } else {
                isUrlExist = urlInfo.audioSecureUrls.size() > 0;
            }
            if (isUrlExist) {
                return;
            }

            ELog.e(TAG, "parsePlayResult player is empty");
            notifyException(new DWLiveException(
                    ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
        } catch (JSONException | NullPointerException e) {
            notifyException(new DWLiveException(
                    ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveTimerMsg(ReplayTimerMsg msg) {
        switch (msg.getType()) {
            case ReplayTimerMsg.TIMER_START:
                // Ignored after stop, so a timer-start event posted by requestReplayData before
                // stop does not restart the timer.
                if (this.stopped.get()) {
                    return;
                }
                startPlayTimer();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveErrorMsg(ErrorMsg msg) {
        ELog.e(TAG, "onReceiveErrorMsg ,type" + msg.getType() + " msg:"
                + msg.getMsg());
        // Errors are forwarded only when an error listener is set, and only the two document error
        // types are mapped; all other types are just logged.
        if (replayErrorListener == null) {
            return;
        }
        switch (msg.getType()) {
            case ErrorMsg.DP_LOAD_FAILED:
                replayErrorListener.onError(ErrorCode.DOC_LOAD_FAILED,
                        "DocView load framework failed");
                break;
            case ErrorMsg.GET_DOC_PAGE_INFO_FAILED:
                replayErrorListener.onError(
                        ErrorCode.DOC_PAGE_INFO_FAILED,
                        "get doc page info failed");
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRetry(ReplayPlayMsg msg) {
        // Retry messages always rebuild the player and move to the next line, because
        // shouldSetSource is false.
        retryReplay(msg.getRetryPosition(), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrepareSuccess(final DWReplayMsg msg) {
        if (msg.getType() == DWReplayMsg.ON_GET_PLAY_URL_SUCCESS) {
            ELog.e(TAG, "on get play url success");
            // A play URL that arrives after stop is ignored. Otherwise the player is rebuilt at
            // currentPosition and started with start(), not reStart(), on the current line.
            if (this.stopped.get()) {
                return;
            }
            if (replayPlayer != null) {
                replayPlayer.release();
                replayPlayer.createPlayer();
                replayPlayer.setStartPosition(currentPosition);
                preparePlayer(false, false);
            }
        }
    }

    public void preparePlayer(boolean isRefresh, boolean changeLine) {
        // Uses replayPlayer without a null check, so callers must set a player first. The
        // encrypted record id is passed to the player for statistics.
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("roomid", roomId);
        params.put("recordid", encryptRecordId);
        replayPlayer.initStatisticsParams(params);
        String playUrl = "";

        if (lineParams == null) {
            lineParams = new ReplayLineParams();
        }

        if (playVideo) {
            if (changeLine) {
                lineParams.setLineNum(lineParams.getLineNum() + 1);
                if (urlInfo != null) {
                    if (urlInfo.videoSecureUrls != null
                            && lineParams.getLineNum() > urlInfo.videoSecureUrls.size() - 1) {
                        lineParams.setLineNum(0);
                    }
                }
            }

            // A URL is picked only when the index is in range and the entry is non-empty;
            // otherwise playUrl stays "".
            if (urlInfo != null && urlInfo.videoSecureUrls != null
                    && urlInfo.videoSecureUrls.size() > lineParams.getLineNum()
                    && !TextUtils.isEmpty(urlInfo.videoSecureUrls.get(lineParams.getLineNum()))) {
                if (TextUtils.isEmpty(urlInfo.getPcmToken())) {
                    playUrl = urlInfo.videoSecureUrls.get(lineParams.getLineNum());
                } else {
                    playUrl = "http://127.0.0.1:" + getDrmPort() + "/?url=" + URLEncoder
                            .encode(urlInfo.videoSecureUrls.get(lineParams.getLineNum()));
                    DESUtil.token = urlInfo.getPcmToken();
                    drmServer.reset();
                }
            }

        } else {
            // The audio branch wraps the index the same way, against the audio list.
            if (changeLine) {
                lineParams.setLineNum(lineParams.getLineNum() + 1);
                if (urlInfo != null) {
                    if (lineParams.getLineNum() > urlInfo.audioSecureUrls.size() - 1) {
                        lineParams.setLineNum(0);
                    }
                }
            }

            if (urlInfo != null && urlInfo.audioSecureUrls.size() > 0
                    && !TextUtils.isEmpty(urlInfo.audioSecureUrls.get(lineParams.getLineNum()))) {
                playUrl = urlInfo.audioSecureUrls.get(lineParams.getLineNum());
            }
        }

        // The start position is set again here, so every caller path starts from currentPosition.
        // isRefresh chooses reStart over start.
        replayPlayer.setStartPosition(currentPosition);
        replayPlayer.setPlayUrl(playUrl);
        if (isRefresh) {
            replayPlayer.reStart();
        } else {
            replayPlayer.start();
        }
    }

    /**
     * 获取practice 练习题信息
     *
     * @param practiceId 练习题id
     * @param callback   获取练习题回调
     */
    public void getPracticeInformation(final String practiceId, final PracticeCallback callback) {
        // callback做空判断
        if (null == callback) {
            // With no callback nothing is requested.
            return;
        }
        // Runs on a pool thread with a 5000 ms timeout. The callback fires only when success is
        // true and isExist is 1; a null reply, success=false or a JSON error produces no callback.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    Map<String, String> param = new HashMap<>();
                    param.put("practiceId", practiceId);
                    param.put("sessionId", sessionId);
                    String url = HttpUtil.getUrl("https://api.replay.example/api/practice/info", true) + "?" + HttpUtil.createQueryString(param);
                    result = DWHttpRequest.retrieve(url, 5000, "sessionId=" + sessionId + " practiceId:" + practiceId);
                    if (null == result) {
                        return;
                    }
                    JSONObject object = new JSONObject(result);
                    if (object.getBoolean("success")) {
                        String dataString = object.getString("datas");
                        try {
                            JSONObject jsonObject = new JSONObject(dataString);
                            // isExist true
                            if (jsonObject.getInt("isExist") == 1) {
                                JSONObject practiceObject = jsonObject.getJSONObject("practice");
                                PracticeInfo info = new PracticeInfo(practiceObject);
                                callback.onPracticeInfo(info);
                            }
                        } catch (NullPointerException exception) {
                            // Logs room id, user id and raw data when the practice JSON contains
                            // null fields, and the callback is not called.
                            ELog.e(TAG, "房间号 = " + DWLiveReplay.getInstance().getRoomInfo().getId()
                                    + "用户id = " + DWLiveReplay.getInstance().userId
                                    + "服务器返回的数据 = " + dataString
                                    + "\n" + exception.toString());
                        }
                    }
                } catch (JSONException exception) {
                } catch (NullPointerException exception) {
                    ELog.e(TAG, "房间号 = " + DWLiveReplay.getInstance().getRoomInfo().getId()
                            + "用户id = " + DWLiveReplay.getInstance().userId
                            + "服务器返回的数据 = " + result
                            + "\n" + exception.toString());
                }
                // Removes the task from the pool on the normal path; the early return on a null
                // reply skips this call.
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }
}
