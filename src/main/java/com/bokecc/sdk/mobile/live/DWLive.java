/*
 * Drives one live-viewing session through a single shared instance. setDWLiveLoginParams stores
 * the query parameters, and startLogin runs login on a pool thread, which fills the room,
 * template, viewer and pusher addresses. start then runs two pool tasks: one fetches the play URL,
 * and the other fetches history and room docs and opens the socket. Parsed play info goes to the
 * player on the main thread, where the live status decides whether preparePlayer builds the stream
 * URL and the player options. Socket events update shared state such as streamEnded, playStatus,
 * the announcement and the current pusher address, and a failed reconnect switches between the
 * primary and backup pushers. Chat, questions, votes, practices, questionnaires and RTC calls go
 * through handlers that initSocketTask recreates, so they do nothing until start has run.
 */
package com.bokecc.sdk.mobile.live;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.message.NetMsg;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.LiveInfo;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.Marquee;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.PlayInfo;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.PunchAction;
import com.bokecc.sdk.mobile.live.pojo.PunchCommitRespone;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.RoomDocInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.VideoUrlBean;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.rtc.CCRTCRender;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;
import com.bokecc.sdk.mobile.live.socket.SocketChatHandler;
import com.bokecc.sdk.mobile.live.socket.SocketEventHandler;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;
import com.bokecc.sdk.mobile.live.socket.SocketIOPool;
import com.bokecc.sdk.mobile.live.socket.SocketPracticeHandler;
import com.bokecc.sdk.mobile.live.socket.SocketQaHandler;
import com.bokecc.sdk.mobile.live.socket.SocketQuestionnaireHandler;
import com.bokecc.sdk.mobile.live.socket.SocketRoomHandler;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.util.NetworkUtils;
import com.bokecc.sdk.mobile.live.util.SPUtil;
import com.bokecc.sdk.mobile.live.util.ThreadPoolManager;
import com.bokecc.sdk.mobile.live.util.VersionReportHelper;
import com.bokecc.sdk.mobile.live.util.report.ReportLogUtils;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import com.tencent.smtt.sdk.WebView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * 初始化和获取相关的参数
 */
public class DWLive {

    // 播放状态
    public static enum PlayStatus {
        /**
         * PREPARING is the starting value and is set again when the stream has not started or has
         * ended. PLAYING is set right after preparePlayer calls prepareAsync.
         */
        PLAYING,
        PREPARING,
        LOADING,
    }
    // 播放模式 视频、纯音频
    public static enum PlayMode {
        /**
         * SOUND makes preparePlayer load the audio-only URL of the current source with a short
         * analyze duration. VIDEO loads the video URL chosen from quality, source index and the
         * secure setting.
         */
        VIDEO,
        SOUND,
    }

    /**
     * changePageTo only works in FREE_MODE. The chosen mode is also pushed to the doc view and the
     * room handler.
     */
    public static enum DocModeType {
        NORMAL_MODE, // 课件普通模式
        FREE_MODE, // 课件独立模式
    }

    private static final String TAG = DWLive.class.getSimpleName();

    /**
     * Created by the first getInstance call and kept for the life of the process; onDestroy resets
     * session state but does not clear this reference.
     */
    private static DWLive instance;
    /**
     * Taken from the engine, or otherwise from the application context given to
     * setDWLivePlayParams. It is used for network checks and RTC, and onDestroy nulls it.
     */
    private Context context;
    /**
     * Set together with userId by setDWLiveLoginParams and sent in the login, play URL, history
     * and doc queries.
     */
    private String roomId;
    private String userId;
    /**
     * Socket address that initSocket connects to. After login it is the primary address, and
     * onReconnectFailedListener switches it between primary and backup.
     */
    private String currentPusherUrl;
    /**
     * Filled by parseLoginResult. Most start, play and history paths need it first, and startPlay
     * returns early while it is null.
     */
    private RoomInfo roomInfo;
    private Viewer viewer;
    private PublishInfo publishInfo;
    /**
     * Replaced by each successful parsePlayPathJson. It supplies play URLs, the host list per
     * secure setting and the live id used for statistics.
     */
    private PlayInfo playInfo;
    private String backupPusherUrl;
    private TemplateInfo templateInfo;
    private String primaryPusherUrl;
    /**
     * Watermark setting from login. Null, empty or "0" makes the doc framework URL carry
     * waterMark=0. Any other value is passed on together with the viewer key, room and user.
     */
    private String fileProcess;
    /**
     * Taken from the play URL response and only forwarded to the player's statistics parameters.
     */
    private String upid;
    private LiveInfo liveInfo;
    /**
     * Obtained from SocketIOPool in initSocket and set to null by disconnectSocket. Emitting
     * methods skip or forward null, so calls made before start or after stop send nothing.
     */
    private Socket socket;
    private DocView docView;
    private PlayStatus playStatus = PlayStatus.PREPARING;
    private PlayMode playMode = PlayMode.VIDEO;
    private DocModeType docModeType = DocModeType.NORMAL_MODE; // 默认课件普通模式
    /**
     * Doc id to doc info. parseRoomDoc replaces it with a new map each time room docs are fetched;
     * onDestroy only empties it.
     */
    private HashMap<String, RoomDocInfo> roomDocInfos;
    /**
     * Timer and task that poll user and teacher counts every 15 s after authorization. Both are
     * cancelled on restart and by stop.
     */
    private Timer roomUserCountTimer;
    private TimerTask roomUserCountTask;
    /**
     * Passed to host, pusher, page and questionnaire lookups to pick the secure variant. Nothing
     * in this class changes it from true.
     */
    private boolean secure = true;
    /**
     * Read only in preparePlayer, so a change takes effect on the next prepare.
     */
    private boolean mediaCodecEnabled = false;
    /**
     * Receives results from querySignStatus and from the start_punch and stop_punch socket events.
     */
    private BaseCallback<PunchAction> punchCallback;
    /**
     * Index into the host list for the secure setting. changePlaySource keeps it in range.
     */
    private int playSourceIndex = 0;
    /**
     * Quality value passed to the player and to PlayInfo.getPlayUrl when the next URL is built.
     */
    private int quality;
    /**
     * Set from login when the response has it, then updated by announcement events, which leave it
     * empty after a delete.
     */
    private String announcement; // 公告信息
    /**
     * Ids of history questions asked by the current viewer. parseHistoryAnswers uses them to keep
     * private answers only for the viewer's own questions.
     */
    private ArrayList<String> questionIds;
    /**
     * Doc history (pageChange, animation, draw) waiting for a doc view. It is cleared once shown,
     * so the same history is replayed at most once.
     */
    private JSONObject historyData;

    /**
     * Each of these handlers is replaced by every initSocketTask. They are null before the first
     * start, so the methods that use them do nothing until then.
     */
    private SocketChatHandler chatHandler;
    private SocketEventHandler socketEventHandler;
    private SocketQaHandler qaHandler;
    private SocketRoomHandler roomHandler;
    private SocketQuestionnaireHandler questionnaireHandler;
    private SocketPracticeHandler practiceHandler;

    /**
     * Web view of docView. It is taken only when the template's pdfView is "1" and is resized on
     * configuration changes when the doc is not fit to width.
     */
    private DocWebView docWebView;
    /**
     * Created anew by each initSocket around the current socket, listener and renderers. RTC
     * requests need it, and they also need a connected socket.
     */
    private RtcClient rtcClient;
    private CCRTCRender ccRtcRender;

    /**
     * Last queued login task, kept so startLogin can cancel it before queueing another.
     */
    private Runnable loginRunnable;

    private DWLiveListener liveListener; // SDK 回调
    private DWLiveLoginListener loginListener;

    /**
     * Player that receives play info, options and the data source. Most play paths log and return
     * while it is null.
     */
    private DWLivePlayer player;

    /**
     * These three are handed to RtcClient when initSocket creates it, so they must be set before
     * start to take effect for that session.
     */
    private SurfaceViewRenderer rtcSurfaceRenderer;
    private RtcClient.RtcClientListener rtcClientListener;
    /**
     * Query parameters for login, rebuilt by setDWLiveLoginParams. Its userid and roomid entries
     * are also read for player statistics.
     */
    private Map<String, String> loginParams = new HashMap<>();

    /**
     * Player calls and most listener calls made after network work are posted here, so they run on
     * the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()); // 主线程Handler

    /**
     * Set when the stream ends or has not started. It blocks restartVideo until the stream plays
     * (status 0) or onDestroy clears it.
     */
    boolean streamEnded = false;

    /**
     * Set by the socket error event. A later disconnect while connected and errored is only
     * logged, with no disconnect report.
     */
    private boolean socketError = false;
    /**
     * True between a connect event and the next disconnect, connect error or failed reconnect.
     */
    private boolean socketConnected = false;
    /**
     * Also set by a successful connect. After the first connect or the first failure, any later
     * connect error is reported as a reconnect failure instead of a plain failure.
     */
    private boolean connectErrorReported = false; //连接失败异常是否已上报
    /**
     * Marks a disconnect started by initSocket itself, so onDisconnectListener clears flags
     * without sending a disconnect report.
     */
    private boolean socketDisconnecting = false;

    private DWLive() {
        ELog.d(TAG, "DWLive init");
    }

    /**
     * Lazily builds the single instance on the first call; later calls return the same object,
     * even after onDestroy.
     */
    public static DWLive getInstance() {
        if (instance == null) {
            instance = new DWLive();
        }
        return instance;
    }

    /**
     * 改变课件的背景色
     *
     * @param backgroundColor 取值参考如："#ffffff" or "#333333"
     */
    public void changeDocBackgroundColor(String backgroundColor) {
        if (docWebView != null) {
            docWebView.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * 改变课件模式
     */
    public void changeDocModeType(DocModeType newType) {
        // Repeating the current mode does nothing, so the doc view and the room handler are not
        // told twice.
        if (docModeType == newType) {
            return;
        }

        // The mode is stored even without a doc view or handler. setDWLivePlayDocView and
        // initSocketTask apply it when they run later.
        docModeType = newType;
        if (roomHandler != null && docView != null) {
            docView.setDocModeType(newType);
            roomHandler.changeDocModeType(newType, docView);
        }
    }

    /**
     * 设置新昵称
     *
     * @param newNickName
     */
    public void changeNickName(String newNickName) {
        // Without a socket (before start or after stop), or with an empty name, nothing is sent
        // and no error is raised.
        if (socket == null || TextUtils.isEmpty(newNickName)) {
            return;
        }

        // Only emits the request. The local viewer name changes when a change_nickname event
        // arrives in onNickNameChangeListener.
        socket.emit("change_nickname", newNickName);
    }

    /**
     * 跳转课件到指定页面的位置
     *
     * @param docId
     * @param pageIndex
     */
    public boolean changePageTo(String docId, int pageIndex) {

        // Page jumps work only in FREE_MODE with a doc view; otherwise the result is false.
        if (docModeType == DocModeType.NORMAL_MODE) {
            return false;
        }

        try {

            // The map is filled by fetchRoomDoc, which runs in the socket task only when start
            // begins from the start.
            if (roomDocInfos == null) {
                ELog.e(TAG, "docInfos is null please call login start");
                return false;
            }
            RoomDocInfo roomDocInfo = roomDocInfos.get(docId);
            if (roomDocInfo == null) {
                return false;
            }
            if (roomDocInfo.getPages() == null) {
                return false;
            }
            RoomDocInfo.Page page = roomDocInfo.getPages().get(pageIndex);
            if (page == null) {
                return false;
            }
            // Wraps the page in an object with action page_change. For example, doc d1 and page 2
            // give a value of docid d1, its file name, page 2, the page src as url and useSDK
            // false.
            JSONObject data = new JSONObject();
            data.put("docid", docId);
            data.put("fileName", roomDocInfo.getDocName());
            data.put("page", pageIndex);
            data.put("url", page.getSrc());
            data.put("useSDK", false);
            JSONObject doc = new JSONObject();
            doc.put("action", "page_change");
            doc.put("value", data);
            if (docView != null) {
                docView.changePage(doc.toString());
            }
        } catch (JSONException e) {
            ELog.e(TAG, String.format("changePageTo:%s", e.toString()));
            return false;
        }
        // The result is true only when a doc view received the message. All lookup failures and
        // JSON errors give false.
        return docView != null;
    }

    /**
     * 切换播放模式
     */
    public void changePlayMode(Surface surface, PlayMode newMode) {
        // The mode is stored before the restart, because preparePlayer reads it to pick the audio
        // or the video URL. When streamEnded is set, the restart does nothing but the mode still
        // applies to the next play.
        playMode = newMode;
        try {
            restartVideo(surface);
        } catch (IOException e) {
            if (liveListener != null) {
                liveListener.onException(new DWLiveException(ErrorCode.PLAY_URL_FAILED, "播放失败"));
            }
        } catch (DWLiveException e) {
            if (liveListener != null) {
                liveListener.onException(e);
            }
        }
    }

    /**
     * 切换播放源
     */
    public void changePlaySource(int index) {

        if (playInfo == null) {
            return;
        }

        // index has to be in [0, number of sources for the secure setting); out-of-range
        // values are ignored. Switching restarts from the live edge (position 0).
        if (index >= playInfo.getHost(secure).size() || index < 0) {
            return;
        }

        // The player gets the same index so its own source tracking matches the index used to
        // build the URL.
        playSourceIndex = index;
        if (player != null) {
            player.setCurrentPlaySourceIndex(index);
        }
        try {
            // Position 0 plays from the live edge: no time offset is added, and the listener hears
            // isPlayedBack(false).
            preparePlayer(0);
        } catch (IOException e) {
            if (liveListener != null) {
                liveListener.onException(new DWLiveException(ErrorCode.PLAY_URL_FAILED, "播放失败"));
            }
        }

    }

    /**
     * 一键关麦，关闭推流
     */
    public void closeCamera() {
        if (rtcClient != null) {
            rtcClient.dispose();
        }
    }

    /**
     * 打卡提交
     *
     * @param punchId  打卡ID
     * @param callback 回调
     */
    public void commitPunch(String punchId, final BaseCallback<PunchCommitRespone> callback) {

        // Without a viewer (not logged in) it returns at once and the callback is never called.
        if (viewer == null) {
            return;
        }

        final Map<String, String> params = new HashMap<>();
        params.put("punchId", punchId);
        params.put("sessionId", viewer.getKey());
        final String queryString = HttpUtil.createQueryString(params);
        final String url = URLConstant.PUNCH_COMMIT_URL + "?" + queryString;
        // Runs on a new plain thread, not the pool, so the callback is called on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = DWHttpRequest.retrieve(url, 5000);
                // An empty or null response is only logged and the callback is not called.
                if (TextUtils.isEmpty(result)) {
                    ELog.e(TAG, "commitPunch result is null");
                    return;
                }
                PunchCommitRespone respone = null;
                try {
                    final JSONObject object = new JSONObject(result);
                    // 没有 success 字段时按失败处理
                    boolean success = object.has("success") ? object.getBoolean("success") : false;
                    if (!success) {
                        String errMsg = "";
                        if (object.has("error")) {
                            JSONObject errObj = object.getJSONObject("error");
                            if (errObj != null && errObj.has("message")) {
                                errMsg = errObj.getString("message");
                            }
                        }

                        if (callback != null) {
                            callback.onError(errMsg);
                        }

                        return;
                    }

                    // On success the response is built only when data carries isRepeat. Otherwise
                    // no callback is made.
                    if (object.has("data")) {
                        JSONObject dataObj = object.getJSONObject("data");
                        if (dataObj != null && dataObj.has("isRepeat")) {
                            boolean isRepeat = dataObj.getBoolean("isRepeat");
                            respone = new PunchCommitRespone();
                            respone.setSuccess(true);
                            respone.setRepeat(isRepeat);
                        }
                    }

                } catch (JSONException e) {
                    ELog.d(TAG, String.format("commitPunch error:%s", result));
                }

                // Reached after a parse error too. In that case respone is still null, so nothing
                // is called.
                if (callback != null && respone != null) {
                    callback.onSuccess(respone);
                }
            }
        }).start();
    }

    /**
     * 断开我与服务器的连麦
     */
    public void disConnectApplySpeak() {
        // Needs login, because the request names the viewer by id and name.
        if (viewer == null) {
            Log.e(TAG, "no viewer info..");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("viewerId", viewer.getId());
            json.put("viewerName", viewer.getName());
            // The withdrawal always names the audiovideo type, even for a request made through
            // startVoiceRTCConnect.
            json.put("type", "audiovideo");
            if (socket != null) {
                socket.emit("cancel_request_speak", json.toString());
            }
            // The request is withdrawn: its 60 s apply timeout must not fire, and speaking no
            // longer blocks onAuthorized.
            if (rtcClient != null) {
                rtcClient.cancelApplyTimerTask();
                RtcClient.isSpeaking = false;
            }
        } catch (JSONException e) {
            rtcClientListener.onSpeakError(e);
        }
    }

    /**
     * 关闭连麦推流
     */
    public void disConnectSpeak() {
        if (rtcClient != null) {
            ELog.d(TAG, "disConnectSpeak");
            rtcClient.disConnectSpeak();
        }
    }

    /**
     * 重新设置文档宽高
     *
     * @param newConfig
     */
    public void docApplyNewConfig(Configuration newConfig) {
        if (docView != null) {
            // A doc view set before login has no templateInfo yet, and nothing to apply. The web
            // view is resized only when the doc is not fit to width.
            if (templateInfo != null && "1".equals(templateInfo.getPdfView())) {
                docView.onConfigurationChanged(newConfig);
                if (!isDocFitWidth()) {
                    if (docWebView != null) {
                        docWebView.resize();
                    }
                }
            }
        }
    }

    /**
     * 获取旧问卷调查
     */
    public void fetchQuestionnaire() {
        // Without a context (before setup or after onDestroy) or without a network, the fetch is
        // skipped with only a log line.
        if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            Log.e(TAG, "No NetWork, Can't fetch questionnaire");
            return;
        }
        if (questionnaireHandler != null) {
            questionnaireHandler.fetchQuestionnaire(liveListener, secure, viewer);
        }
    }

    public String getAnnouncement() {
        return announcement;
    }

    public LiveInfo getLiveInfo() {
        return liveInfo;
    }

    /**
     * Asks the server how long the live has run and reports it on a pool thread through
     * onLivePlayedTime. Any failure, including a non-OK result or a missing field, goes to
     * onLivePlayedTimeException instead.
     */
    public void getLivePlayedTime() {
        ThreadPoolManager.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                String url = "https://zeus.live-service.example/api/live/time?roomid=" + roomId;
                String result = DWHttpRequest.retrieve(url, 5000);
                try {
                    int playedTime = -1;
                    JSONObject jsonObject = new JSONObject(result);
                    String resultString = jsonObject.getString("result");
                    if (resultString == null) {
                        throw new DWLiveException(ErrorCode.GET_HA_BEEN_PLAY_TIME_FAILED, "获取已播放时间失败");
                    }
                    if (!"OK".equals(resultString)) {
                        throw new JSONException("result:fail");
                    }

                    int time = jsonObject.getInt("time");
                    // The server time is lowered by 6. For example, 20 gives 14, 6 gives 0, and
                    // anything below 6 gives -1.
                    if (time < 6) {
                        playedTime = -1;
                    } else {
                        playedTime = time - 6;
                    }

                    if (liveListener != null) {
                        liveListener.onLivePlayedTime(playedTime);
                    }
                } catch (NullPointerException e) {
                    ELog.e(TAG, "房间号 = " + DWLive.getInstance().getRoomInfo().getId() + "用户id = " + DWLive.getInstance().userId + "服务器返回的数据 = " + result + "\n" + e.toString());
                    if (liveListener != null) {
                        liveListener.onLivePlayedTimeException(e);
                    }
                } catch (Exception e) {
                    if (liveListener != null) {
                        liveListener.onLivePlayedTimeException(e);
                    }
                }

                // Reached on every path, because all exceptions are caught above.
                ThreadPoolManager.getInstance().cancel(this);
            }
        });
    }

    /**
     * 获取当前播放状态
     *
     * @return
     */
    public PlayStatus getPlayStatus() {
        return playStatus;
    }


    /**
     * 获取实时练习
     */
    public void getPracticeInformation() {
        // Needs a context and a network; otherwise it returns silently with no callback.
        if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        if (practiceHandler != null) {
            practiceHandler.getRealTimePractice(liveListener, viewer);
        }
    }

    /**
     * 查询某一练习的排名
     *
     * @param practiceId
     */
    public void getPracticeRanking(String practiceId) {
        if (practiceHandler != null) {
            practiceHandler.getPracticeRanking(viewer, liveListener, practiceId);
        }
    }

    /**
     * 查询某一实时练习的详情
     *
     * @param practiceId
     */
    public void getPracticeStatis(String practiceId) {
        if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        if (practiceHandler != null) {
            practiceHandler.getPracticeStatis(viewer, liveListener, practiceId);
        }
    }

    public PublishInfo getPublishInfo() {
        return publishInfo;
    }

    public HashMap<String, RoomDocInfo> getRoomDocInfos() {
        return roomDocInfos;
    }

    /**
     * 获取直播间信息
     *
     * @return
     */
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    public TemplateInfo getTemplateInfo() {
        return templateInfo;
    }

    /**
     * 获取观看者信息
     *
     * @return
     */
    public Viewer getViewer() {
        return viewer;
    }

    /**
     * 课件是否适应屏的宽
     *
     * @return
     */
    public boolean isDocFitWidth() {
        // Only documentDisplayMode 2 means fit to width. Any other mode, or no room info yet,
        // gives false.
        if (roomInfo == null) {
            return false;
        }
        if (roomInfo.getDocumentDisplayMode() == 2) {
            return true;
        }
        return false;
    }

    /**
     * Marks the room as banned (isBan 1) whether or not a listener is set, then forwards the
     * status text.
     */
    public void notifyBanStream(String status) {
        if (roomInfo != null) {
            roomInfo.setIsBan(1);
        }
        if (liveListener != null) {
            liveListener.onBanStream(status);
        }
    }

    /**
     * 释放资源
     */
    public void onDestroy() {
        // Ends a session: releases RTC, doc infos and history, the pool, views and the player, and
        // resets the connection flags so the next session reports from scratch. The singleton
        // itself is kept.
        ELog.i(TAG, "onDestroy");
        // Unsubscribing first stops network events from reloading a doc view that is released
        // below.
        CCEventBus.getDefault().unregister(this); // EventBus取消注册
        announcement = null;
        if (rtcClient != null) {
            rtcClient.destroy();
        }

        if (roomDocInfos != null) {
            roomDocInfos.clear();
        }
        historyData = null;

        // The pool is destroyed, so later tasks depend on ThreadPoolManager handling execute after
        // destroy.
        ThreadPoolManager.getInstance().destroy();
        liveListener = null;
        rtcSurfaceRenderer = null;
        ccRtcRender = null;
        context = null;
        rtcClientListener = null;
        if (roomHandler != null) {
            roomHandler.setVideoMainNULL();
        }

        if (docView != null) {
            // Drops pending posts on the doc view's handler, which include the delayed draw
            // runnables from onDrawListener.
            if (docView.getHandler() != null) {
                docView.getHandler().removeCallbacksAndMessages(null);
            }

            // On KitKat and later the doc web view is moved to a software layer before release.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView view = docView.getWebView();
                if (view != null) {
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            docView.release();
            docView = null;
        }

        // 回收资源
        playMode = PlayMode.VIDEO; // 还原默认播放方式
        if (player != null) {
            player.setPlayMode(playMode);
            player.setFirstPlay(false);
            player.destroyPlayer();
        }

        System.gc();
        ReportLogUtils.getInstance().destroy();
        socketError = false;
        socketConnected = false;
        connectErrorReported = false;
        socketDisconnecting = false;
        streamEnded = false;
    }

    /**
     * 网络链接状态监听
     *
     * @param message
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChange(NetMsg message) {
        // Registered by start. Each network event reloads the doc view if one is set.
        ELog.i(TAG, "receive network connect");
        if (docView != null) {
            docView.docReload();
        }
    }

    /**
     * 查询签到状态
     *
     * @param sessionId
     */
    public void querySignStatus(final String sessionId) {
        // Called with the viewer key after play info is processed, and may also be called
        // directly. The punch callback gets the result on a pool thread.
        final Map<String, String> params = new HashMap<>();
        params.put("sessionId", sessionId);
        final String queryString = HttpUtil.createQueryString(params);
        final String url = URLConstant.PUNCH_URL + "?" + queryString;
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ELog.d(TAG, "start query punch");
                String result = DWHttpRequest.retrieve(url, 5000);
                ELog.d(TAG, "end query punch:" + result);
                // Only a null response reaches onError here. An empty string fails JSON parsing
                // instead and ends with no callback.
                if (result == null) {
                    if (punchCallback != null) {
                        punchCallback.onError("result is null");
                    }
                    return;
                }
                PunchAction action = null;
                try {
                    final JSONObject object = new JSONObject(result);
                    // 没有 success 字段时按失败处理
                    boolean success = object.has("success") ? object.getBoolean("success") : false;
                    if (!success) {
                        String errMsg = "";
                        if (object.has("error")) {
                            JSONObject errObj = object.getJSONObject("error");
                            if (errObj != null && errObj.has("message")) {
                                errMsg = errObj.getString("message");
                            }
                        }
                        if (punchCallback != null) {
                            punchCallback.onError(errMsg);
                        }
                        return;
                    }

                    if (object.has("data")) {
                        JSONObject dataObj = object.getJSONObject("data");
                        boolean isExists = false;
                        if (dataObj != null && dataObj.has("isExists")) {
                            isExists = dataObj.getBoolean("isExists");
                        }

                        // A running punch becomes a START_PUNCH action. When no punch exists, or
                        // the punch object is missing, no callback is made.
                        if (isExists) {
                            if (dataObj.has("punch")) {
                                JSONObject punchObject = dataObj.getJSONObject("punch");
                                action = new PunchAction();
                                if (punchObject.has("id")) {
                                    action.setId(punchObject.getString("id"));
                                }
                                if (punchObject.has("expireTime")) {
                                    action.setExpireTime(punchObject.getString("expireTime"));
                                }
                                if (punchObject.has("remainDuration")) {
                                    action.setRemainDuration(punchObject.getInt("remainDuration"));
                                }
                                if (punchObject.has("tips")) {
                                    action.setTips(punchObject.getString("tips"));
                                }
                                action.setType(PunchAction.Action.START_PUNCH);
                            }
                        }
                    }
                } catch (JSONException e) {
                    ELog.d(TAG, String.format("query punch error:%s", result));
                }
                if (punchCallback != null && action != null) {
                    punchCallback.onSuccess(action);
                }
            }

        });
    }

    /**
     * Restarts only when the player already has a surface. start fetches the play URL again and
     * rebuilds the socket and its handlers.
     */
    public void reloadVideo() {
        if (player != null && player.getSurface() != null) {
            start();
        }
    }

    public void removeLocalRender() {
        if (rtcClient != null) {
            rtcClient.removeLocalRender();
        }
    }

    /**
     * 重新播放，从新地址获取数据，重新播放
     *
     * @throws IOException
     * @throws DWLiveException
     */
    public void restartVideo() throws IOException, DWLiveException {
        // Once the stream has ended (end_stream event or status 1), restarting does nothing until
        // a play status 0 or onDestroy clears the flag.
        if (streamEnded) {
            return;
        }
        // Position 0 plays from the live edge with the current source, quality and mode.
        preparePlayer(0);
    }

    /**
     * 提交实时练习
     *
     * @param id          实时练习Id
     * @param answerList  回答内容
     */
    public void sendPracticeAnswer(String id, ArrayList<String> answerList) {
        // Without a context or network the answer is dropped silently.
        if (context == null || !NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        if (practiceHandler != null) {
            practiceHandler.submitPractice(viewer, liveListener, id, answerList);
        }
    }

    /**
     * 发送私聊消息
     *
     * @param remoteId        聊天对象用户id
     * @param chatMessageJson 聊天消息
     */
    public void sendPrivateChatMsg(String remoteId, String chatMessageJson) {
        if (chatHandler != null) {
            chatHandler.sendPrivateChatMsg(liveListener, socket, templateInfo, viewer, remoteId, chatMessageJson);
        }
    }

    /**
     * 发送公共聊天消息
     *
     * @param chatMessageJson 聊天消息
     */
    public void sendPublicChatMsg(String chatMessageJson) {
        if (chatHandler != null) {
            chatHandler.sendPublicChatMsg(liveListener, socket, templateInfo, chatMessageJson);
        }
    }

    /**
     * 发送问答提问消息
     *
     * @param question 问答提问内容
     * @throws JSONException
     */
    public void sendQuestionMsg(final String question) throws JSONException {
        if (qaHandler != null) {
            qaHandler.sendQuestionMsg(liveListener, socket, templateInfo, viewer, question);
        }
    }

    /**
     * 提交问卷信息
     *
     * @param listener  监听器
     * @param id        问卷调查Id
     * @param answerStr 用户回答的Json串
     */
    public void sendQuestionnaireAnswer(SocketQuestionnaireHandler.QuestionnaireListener listener, String id, String answerStr) {
        // The secure setting and the login's user id go with the answer, and the result comes back
        // through the given listener.
        if (questionnaireHandler != null) {
            questionnaireHandler.submitQuestionnaire(listener, viewer, roomInfo, secure, userId, id, answerStr);
        }
    }

    /**
     * 点名
     */
    public void sendRollCall() {
        if (socketEventHandler != null) {
            socketEventHandler.sendRollCall(socket, viewer.getId(), viewer.getName());
        }
    }

    /**
     * 投票
     *
     * @param selectedIndex 选中项
     */
    public void sendVoteResult(int selectedIndex) {
        if (socketEventHandler != null) {
            socketEventHandler.sendVoteResult(socket, selectedIndex);
        }
    }

    /**
     * 设置登录参数，并不是所有字段都必传
     *
     * @param loginParams
     */
    public void setDWLiveLoginParams(DWLiveLoginListener listener, LoginInfo loginParams) {
        // Old parameters are cleared first. A null info then leaves the map empty while keeping
        // the earlier listener, room and user.
        if (this.loginParams != null) {
            this.loginParams.clear();
        }

        if (loginParams == null) {
            Log.e(TAG, "login info is null...");
            return;
        }
        // Empty room or user ids are only logged; they are still stored and sent, so login will
        // likely be refused by the server.
        if (TextUtils.isEmpty(loginParams.getRoomId()) || TextUtils.isEmpty(loginParams.getUserId())) {
            ELog.e(TAG, "roomid or userid is empty...");
        }

        loginListener = listener;
        roomId = loginParams.getRoomId();
        userId = loginParams.getUserId();

        if (this.loginParams == null) {
            this.loginParams = new HashMap<>();
        }
        this.loginParams.put("userid", loginParams.getUserId());
        this.loginParams.put("roomid", loginParams.getRoomId());
        // Optional fields are added only when non-empty, so the login query carries just the keys
        // that were given.
        if (loginParams.getViewerName() != null && !loginParams.getViewerName().isEmpty()) {
            this.loginParams.put("viewername", loginParams.getViewerName());
        }
        if (loginParams.getViewerToken() != null && !loginParams.getViewerToken().isEmpty()) {
            this.loginParams.put("viewertoken", loginParams.getViewerToken());
        }
        if (loginParams.getViewerCustomUa() != null && !loginParams.getViewerCustomUa().isEmpty()) {
            this.loginParams.put("viewercustomua", loginParams.getViewerCustomUa());
        }
        if (loginParams.getViewerCustomInfo() != null && !loginParams.getViewerCustomInfo().isEmpty()) {
            this.loginParams.put("viewercustominfo", loginParams.getViewerCustomInfo());
        }
        if (loginParams.getGroupId() != null && !loginParams.getGroupId().isEmpty()) {
            this.loginParams.put("groupid", loginParams.getGroupId());
        }
        /**
         * 追加直播版本信息
         * */
        VersionReportHelper.appendLiveVersionInfo(this.loginParams);
    }

    public void setDWLivePlayDocView(DocView docView) {
        // The view is kept even when setup stops below, so a later socket start can still register
        // doc listeners with it.
        this.docView = docView;
        if (docView == null) {
            ELog.e(TAG, "setReplayDocView failed mDocView == null");
            return;
        }
        // Before login there is no template, so the framework is not loaded and pending history is
        // not shown.
        if (templateInfo == null) {
            ELog.d(TAG, "templateInfo is null please call login first ");
            return;
        }
        if (!templateInfo.hasDoc()) { // 课件模板判断
            ELog.i(TAG, "TemplateInfo Doc is not available");
        }

        // The framework URL is the base plus the display mode and the current time in
        // milliseconds, so each load has a distinct address. Watermark fields follow fileProcess.
        if (templateInfo != null && "1".equals(templateInfo.getPdfView())) {
            docWebView = this.docView.getWebView();
            docView.getImageView().setVisibility(View.GONE);
            StringBuilder sb = new StringBuilder();
            sb.append(URLConstant.BASE_DP_URL)
                    .append(roomInfo.getDocumentDisplayMode())
                    .append("&t=").append(System.currentTimeMillis());
            if (TextUtils.isEmpty(fileProcess) || fileProcess.equals("0")) {
                sb.append("&waterMark=0");
            } else {
                sb.append("&waterMark=" + fileProcess + "&token=" + viewer.getKey() + "&type=1&roomId=" + roomId + "&acountId=" + userId);
            }
            String url = sb.toString();
            this.docView.loadDpFramework(url);
            this.docView.setDocFitWidth(isDocFitWidth());
            this.docView.setDocModeType(docModeType);
        }
        // Doc history parsed while no doc view was set is shown now.
        showPendingHistoryDoc();
    }

    public void setDWLivePlayParams(DWLiveListener listener, Context appCtx) {
        // The engine's context wins. With none, the application context of appCtx is used, and a
        // null appCtx leaves context null.
        context = DWLiveEngine.getInstance().getContext();
        if (context == null) {
            if (appCtx != null) {
                context = appCtx.getApplicationContext();
            }
        }
        // Not bound to an existing player here. setDWLivePlayer binds the listener only if it is
        // already set, so this call should come first, as the four-argument overload does.
        liveListener = listener;
    }

    public void setDWLivePlayer(DWLivePlayer player) {
        this.player = player;
        // firstPlay is set to true on attach, and again each time new play info arrives.
        this.player.setFirstPlay(true);
        if (this.liveListener != null) {
            this.player.bindLiveListener(liveListener);
        }
    }

    /**
     * Call after setDWLivePlayer, because the player is used directly here.
     */
    public void setDefaultPlayMode(PlayMode newMode) {
        playMode = newMode;
        if (playMode != null) {
            player.setPlayMode(playMode);
        }
    }

    public void setDocScaleType(DocView.ScaleType docScaleType) {
        if (docView != null) {
            docView.setDocScaleType(docScaleType);
        }
    }

    /**
     * mediacodec 硬解
     *
     * @param enabled
     */
    public void setMediaCodec(boolean enabled) {
        mediaCodecEnabled = enabled;
    }

    public void setPunchCallback(BaseCallback<PunchAction> callback) {
        punchCallback = callback;
    }

    public void setQuality(int newQuality) {
        // Also kept in the field, because preparePlayer passes it to getPlayUrl on the next
        // prepare.
        quality = newQuality;
        if (player != null) {
            player.setQuality(quality);
        }
    }

    public void setRtcClientListener(RtcClient.RtcClientListener rtcClientListener) {
        this.rtcClientListener = rtcClientListener;
    }

    /**
     * Must run before start, because initSocket hands these to a new RtcClient.
     */
    public void setRtcClientParameters(RtcClient.RtcClientListener listener, SurfaceViewRenderer surfaceViewRenderer, CCRTCRender ccrtcRender) {
        this.rtcClientListener = listener;
        this.rtcSurfaceRenderer = surfaceViewRenderer;
        this.ccRtcRender = ccrtcRender;
    }

    public void start(Surface surface) {
        if (player != null && surface != null) {
            // The surface is attached before start, so the prepare that follows the play URL fetch
            // renders into it.
            player.setSurface(surface);
        }
        start();
    }

    public void startLogin() {
        // Without a login listener no login is attempted, because results are reported only
        // through that listener.
        if (loginListener == null) {
            ELog.e(DWLive.class, "live login listener == null");
            return;
        }

        // An earlier queued login is cancelled through the pool before the new one is queued.
        if (loginRunnable != null) {
            ThreadPoolManager.getInstance().cancel(loginRunnable);
        }

        // Sets the room and user for log reporting before the login report is sent.
        ReportLogUtils.getInstance().setBaseData(roomId, userId, 0);
        ReportLogUtils.getInstance().startLogin();

        // Login runs on a pool thread. JSON errors become LOGIN_FAILED and DWLiveException is
        // passed as is, both to the login listener on that thread.
        loginRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    login();
                } catch (JSONException e) {
                    ELog.e(TAG, "login failed ");
                    if (loginListener != null) {
                        loginListener.onException(new DWLiveException(ErrorCode.LOGIN_FAILED, "登陆失败"));
                    }
                } catch (DWLiveException e) {
                    ELog.e(TAG, "login failed");
                    if (loginListener != null) {
                        loginListener.onException(e);
                    }
                }
            }
        };

        ThreadPoolManager.getInstance().execute(loginRunnable);
    }

    /**
     * 开始播放 录播时可选择跳转位置
     *
     * @param position 播放位置，单位秒
     * @throws IOException
     * @throws DWLiveException
     */
    public void startPlayedBackPlay(int position) throws IOException, DWLiveException {
        // dvr is in hours and is turned into seconds. Positions are capped to that window: with
        // dvr 2 the cap is 7200, so 9000 plays at 7200 and 600 plays at 600. With dvr 0 nothing
        // plays.
        int time = roomInfo.getDvr();
        if (time > 0) {
            time = time * 3600;
            if (position > time) {
                preparePlayer(time);
            } else {
                preparePlayer(position);
            }
        }
    }

    /**
     * 开启音、视频连麦
     */
    public void startRtcConnect() {
        if (rtcClient != null) {
            ELog.i(TAG, "request video rtc");
            requestRtcConnect(RtcClient.RtcConnectType.AUDIOVIDEO);
        }
    }

    /**
     * 开启音频连麦
     */
    public void startVoiceRTCConnect() {
        if (rtcClient != null) {
            ELog.i(TAG, "申请音频连麦");
            requestRtcConnect(RtcClient.RtcConnectType.AUDIO);
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        ELog.i(TAG, "stop...");
        if (player != null) {
            player.stop();
        }

        if (rtcClient != null) {
            rtcClient.dispose();
            rtcClient.cancelTimer();
        }

        disConnectApplySpeak();
        disConnectSpeak();
        cancelRoomUserCountTimer();
        disconnectSocket();
    }

    private void initSocket() throws Exception {

        // The old socket is torn down with socketDisconnecting set, so its disconnect event is not
        // reported as a drop.
        if (socket != null) { // 清空之前的socket
            socketDisconnecting = true;
            disconnectSocket();
            socket = null;
        }

        // Null before login; the listener hears CONNECT_SERVICE_FAILED and no socket is made.
        if (currentPusherUrl == null) {
            if (liveListener != null) {
                ELog.e(TAG, "currentPusher is null please login first");
                liveListener.onException(new DWLiveException(ErrorCode.CONNECT_SERVICE_FAILED, "连接服务器失败"));
            }
            return;
        }

        ELog.i(TAG, "initSockIO");

        socket = SocketIOPool.getSocketIO(currentPusherUrl, SocketIOHelper.getDWOptions());

        if (socket == null) {
            if (liveListener != null) {
                ELog.e(TAG, "get socket is null ");
                liveListener.onException(new DWLiveException(ErrorCode.CONNECT_SERVICE_FAILED, "连接服务器失败"));
            }
            return;
        }
        // A new RtcClient is built for each socket before the listeners are registered, because
        // registration wires its handlers to speak events.
        rtcClient = new RtcClient(context, rtcClientListener, socket, viewer, rtcSurfaceRenderer, ccRtcRender);
        registerSocketListeners();
    }

    /**
     * Needs both a doc view and a room handler. Until then historyData stays pending, and it is
     * cleared once shown.
     */
    private void showPendingHistoryDoc() {
        if (docView == null) {
            ELog.e(TAG, "show history data error. reason: mDocView == null");
            return;
        }
        if (roomHandler == null) {
            ELog.e(TAG, "show history data error. reason: socketRoomHandler == null");
            return;
        }
        if (historyData != null) {
            // The room handler gets the history before the doc view draws it.
            roomHandler.setHistoryDocChangeInfo(historyData.toString());
            docView.showHistoryDocData(historyData.toString());
            historyData = null;
        }
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so a new timer and task replace any old
     * ones.
     */
    private void startRoomUserCountTimer() {
        if (roomUserCountTask != null) {
            roomUserCountTask.cancel();
        }
        if (roomUserCountTimer != null) {
            roomUserCountTimer.cancel();
        }
        roomUserCountTimer = new Timer();
        roomUserCountTask = new TimerTask() {
            @Override
            public void run() {
                // The handler is read on each tick, so after a new initSocketTask the counts go
                // through the new handler and the current socket.
                if (roomHandler != null) {
                    roomHandler.sendRoomUserCount(socket);
                    roomHandler.sendRoomTeacherCount(socket);
                }
            }
        };
        // Runs at once and then every 15000 ms on the timer's own thread.
        roomUserCountTimer.schedule(roomUserCountTask, 0, 15000);
    }

    private void cancelRoomUserCountTimer() {
        if (roomUserCountTask != null) {
            roomUserCountTask.cancel();
        }
        if (roomUserCountTimer != null) {
            roomUserCountTimer.cancel();
        }
    }

    // 开始推流时以当前时间作为直播开始时间
    private void updateLiveStartTime() {
        // liveInfo exists only when the login response had a live section.
        if (liveInfo == null) {
            ELog.e(TAG, "updateLiveInfo liveInfo is null please call start first");
            return;
        }
        Date date = new Date(System.currentTimeMillis());
        // The start time is formatted in the device's default time zone, and the duration is reset
        // to 0.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String datestr = simpleDateFormat.format(date);
        liveInfo.setLiveStartTime(datestr);
        liveInfo.setLiveDuration(0);
    }

    private void disconnectSocket() {
        if (socket != null) {
            socket.disconnect();
            ELog.i(TAG, "disconnectSocketIO.");
            // Both the socket and the pool's connection are closed, and the field is nulled so
            // later emits are skipped.
            SocketIOPool.disConnectSocket();
            socket = null;
        }
    }

    private void login() throws JSONException, DWLiveException {
        // Any open socket is dropped before logging in, so events from the previous room stop.
        disconnectSocket();

        String queryString = HttpUtil.createQueryString(loginParams);
        String url = "https://view.live-service.example/api/room/login?" + queryString;
        ELog.e(TAG, "[-->start<--] login...");
        String result = DWHttpRequest.retrieve(url, 5000);
        // Only a null response fails here. An empty or malformed one fails in parseLoginResult as
        // a JSONException, which startLogin reports as LOGIN_FAILED.
        if (result == null) {
            ELog.e(DWLive.class, "login failed, result is null.");
            throw new DWLiveException(ErrorCode.LOGIN_FAILED, "登录失败");
        }

        ELog.i(DWLive.class, "[-->end<--] login");
        ReportLogUtils.getInstance().reportLogin(result);
        try {
            parseLoginResult(result);
        } catch (NullPointerException e) {
            if (loginListener != null) {
                loginListener.onException(new DWLiveException(ErrorCode.LOGIN_FAILED, "登陆失败"));
            }
        }

    }

    /**
     * 解析历史问答问题数据
     *
     * @param questionLogArray
     * @throws JSONException
     */
    private List<Question> parseHistoryQuestions(JSONArray questionLogArray) throws JSONException {
        List<Question> questionList = new ArrayList<Question>();
        // The id list is rebuilt on every call, so it covers only the history just parsed.
        questionIds = new ArrayList<>();
        for (int i = 0; i < questionLogArray.length(); i++) {
            Question question = new Question();
            question.setHistoryQuestion((JSONObject) questionLogArray.get(i));
            questionList.add(question);

            // Marks questions asked by the logged-in viewer, so parseHistoryAnswers can keep
            // private answers to them.
            if (DWLive.getInstance().getViewer().getId().equals(question.getQuestionUserId())) {
                questionIds.add(question.getId());
            }
        }
        return questionList;
    }

    /**
     * 获取房间的课件信息
     */
    private void fetchRoomDoc() {
        // Runs on the socket task's pool thread. An empty response is only logged and the doc map
        // keeps its earlier contents.
        Map<String, String> params = new HashMap<String, String>();
        params.put("roomid", roomId);
        params.put("userid", userId);

        String url = "https://view.live-service.example/api/room/docs?" + HttpUtil.createQueryString(params);
        String result = DWHttpRequest.retrieve(url, 5000);

        if (!TextUtils.isEmpty(result)) {
            parseRoomDoc(result);
        } else {
            // get doc msg failed
            ELog.e(TAG, "getRoomDoc result is null");
        }
    }

    /**
     * 开始播放
     */
    public void restartVideo(Surface surface) throws IOException, DWLiveException {
        if (player != null && surface != null) {
            player.setSurface(surface);
        }
        // Goes through the streamEnded check, so it does nothing after the stream has ended.
        restartVideo();
    }

    /**
     * 投票
     *
     * @param selectedIndices 选中项
     */
    public void sendVoteResult(ArrayList<Integer> selectedIndices) {
        if (socketEventHandler != null) {
            socketEventHandler.sendVoteResult(socket, selectedIndices);
        }
    }

    private void parseLoginResult(String result) throws JSONException, DWLiveException {
        // success false throws LOGIN_FAILED with the server's msg. Missing room, template, viewer
        // or pusherNode throws JSONException.
        JSONObject object = new JSONObject(result);
        boolean success = object.getBoolean("success");
        String msg = object.getString("msg");
        if (!success) {
            throw new DWLiveException(ErrorCode.LOGIN_FAILED, msg);
        }

        // 登录成功
        JSONObject datas = object.getJSONObject("datas");
        if (datas == null) {
            throw new JSONException("datas is null");
        }

        JSONObject roomJSON = datas.getJSONObject("room");
        roomInfo = new RoomInfo(roomJSON);

        JSONObject templateJSON = datas.getJSONObject("template");
        templateInfo = new TemplateInfo(templateJSON);

        // Optional sections (live, fileProcess, publishInfo, announcement) are only overwritten
        // when present. Otherwise values from an earlier login remain.
        if (datas.has("live")) {
            JSONObject liveJSON = datas.getJSONObject("live");
            liveInfo = new LiveInfo(liveJSON);
        }

        if (datas.has("fileProcess")) {
            fileProcess = datas.getString("fileProcess");
        }

        JSONObject viewerJSON = datas.getJSONObject("viewer");

        viewer = new Viewer(viewerJSON);

        if (datas.has("publishInfo")) {
            JSONObject publishInfoJSON = datas.getJSONObject("publishInfo");
            publishInfo = new PublishInfo(publishInfoJSON);
        }


        if (datas.has("announcement")) {
            announcement = datas.getString("announcement");
        }

        JSONObject pusherNode = datas.getJSONObject("pusherNode");
        // The socket namespace defaults to the room id and is replaced by the pusher's nsp when
        // the response has one.
        String sessionId = roomId;
        if (datas.has("pusher")) {
            JSONObject pusher = datas.getJSONObject("pusher");
            if (pusher != null) {
                sessionId = pusher.getString("nsp");
            }
        }

        // Both addresses are built now. The primary one is used first, and the backup one is
        // switched to on reconnect failure.
        primaryPusherUrl = SocketIOHelper.getPusherUrl(pusherNode, viewer, secure, "primary", sessionId);
        backupPusherUrl = SocketIOHelper.getPusherUrl(pusherNode, viewer, secure, "backup", sessionId);
        currentPusherUrl = primaryPusherUrl;

        // An open marquee with no viewer marquee gets a default one built from the quoted viewer
        // name.
        if (roomInfo.getOpenMarquee() == 1 && viewer.getMarquee() == null) {
            viewer.setMarquee(new Marquee(Marquee.getDefault(JSONObject.quote(viewer.getName()))));
        }
        // The session key, user and room are saved in shared preferences for other parts of the
        // SDK.
        SPUtil.getInstance().put("sessionId", viewer == null ? "" : viewer.getKey());
        SPUtil.getInstance().put("userId", userId);
        SPUtil.getInstance().put("roomId", roomId);
        ELog.i(TAG, "login success, data parse finished");
        if (loginListener != null) {
            // Called on the login pool thread, not the main thread.
            loginListener.onLogin(templateInfo, viewer, roomInfo, publishInfo);
        }
    }

    public void start() {
        // Registering only when not yet registered lets start be called more than once without
        // duplicate network events.
        if (!CCEventBus.getDefault().isRegistered(this)) {
            CCEventBus.getDefault().register(this); // EventBus注册，接收网路链接状态
        }
        startPlay(true);
    }

    /**
     * 设置直播参数，必要参数
     *
     * @param playerParams
     * @param docView      课件显示控件，如果有不含课件，可传入null
     * @param player       播放器
     */

    public void setDWLivePlayParams(DWLiveListener playerParams, Context context, DocView docView, DWLivePlayer player) {
        // Context and listener are set first, so the doc view and player set afterwards see them.
        setDWLivePlayParams(playerParams, context);
        if (docView != null) {
            setDWLivePlayDocView(docView);
        }
        if (player != null) {
            setDWLivePlayer(player);
        }
    }

    /**
     * The play URL fetch and the socket setup run as separate pool tasks. fromStart true also
     * fetches history and room docs; onAuthorizedListener passes false to skip them.
     */
    void startPlay(boolean fromStart) {
        if (liveListener == null) {
            ELog.w(TAG, "dwLiveListener未设置，聊天、问答等回调事件将不被触发");
        }

        if (getRoomInfo() == null) {

            ELog.e(TAG, "roomInfo is null, please login first");
            return;
        }
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ELog.i(TAG, "....start...");
                try {

                    // Rooms with no delay ask for the low-latency stream.
                    fetchPlayUrl(getRoomInfo().getDelayTime() == 0);

                } catch (JSONException e) {
                    ELog.e(TAG, "getPlayRtmpUrl error,JSONException：" + e.getLocalizedMessage());
                    if (liveListener != null) {
                        liveListener.onException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
                    }
                } catch (IOException e) {
                    ELog.e(TAG, "getPlayRtmpUrl error,IOException：" + e.getLocalizedMessage());
                    if (liveListener != null) {
                        liveListener.onException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
                    }
                } catch (DWLiveException e) {
                    ELog.e(TAG, "getPlayRtmpUrl error,IOException：" + e.getLocalizedMessage());
                    if (liveListener != null) {
                        liveListener.onException(e);
                    }
                }
            }
        });

        initSocketTask(fromStart);
    }

    /**
     * 获取播放地址
     */
    private void fetchPlayUrl(boolean isLowLatency) throws JSONException, IOException, DWLiveException {
        // 请求playPath地址参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("roomid", roomId);
        // lowlatency=1 is sent only for rooms with no delay.
        if (isLowLatency) {
            params.put("lowlatency", "1");
        }

        String queryString = HttpUtil.createQueryString(params);
        String url = "https://zeus.live-service.example/api/rtmp/play?" + queryString;
        ELog.i(TAG, "[-->start<--] get play rtmp url. isLowLatency = " + isLowLatency);
        String result = DWHttpRequest.retrieve(url, 5000);
        // The start-play report is sent even when the result is null.
        ReportLogUtils.getInstance().reportLiveStartPlay(result);

        if (result == null) {
            ELog.e(TAG, "[-->end<--] get play rtmp url failed.");
            throw new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败");
        }

        ELog.i(TAG, "[-->end<--] get play rtmp url success");

        parsePlayPathJson(result);
    }

    /**
     * 处理历史消息,这部分代码不能放在主线程里面
     *
     * @throws JSONException
     * @throws DWLiveException
     */
    private void fetchHistoryInfo() throws JSONException, DWLiveException {

        // Without a viewer key no history can be requested, so this returns without error.
        if (viewer == null) {
            ELog.e(TAG, "viewer is null please call login first");
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("roomid", roomId);
        params.put("key", viewer.getKey());

        String queryString = HttpUtil.createQueryString(params);
        String url = "https://view.live-service.example/api/view/info?" + queryString;
        ELog.i(TAG, "getHistoryInfo start");
        String result = DWHttpRequest.retrieve(url, 5000);
        if (TextUtils.isEmpty(result)) {
            ELog.e(TAG, "getHistoryInfo，result == null");
            throw new DWLiveException(ErrorCode.GET_HISTORY_FAILED, "获取历史信息失败");
        }
        ELog.i(TAG, "getHistoryInfo end");
        parseHistoryInfo(result);
    }

    /**
     * 解析json获取历史的聊天信息
     *
     * @throws JSONException
     */
    private void parseHistoryChat(JSONArray historyChat) throws JSONException {

        // A template with chatView "0" has chat turned off, and history chat is not delivered.
        if ("0".equals(templateInfo.getChatView())) { // 关闭聊天
            return;
        }

        if (historyChat == null || historyChat.length() == 0) {
            return;
        }

        ArrayList<ChatMessage> list = new ArrayList<>();

        for (int i = 0; i < historyChat.length(); i++) {
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setHistoryChat(historyChat.getJSONObject(i));
            list.add(chatMessage);
        }
        if (liveListener != null) {
            liveListener.onHistoryChatMessage(list);
        }
    }

    /**
     * 解析 playPath 的json
     *
     * @param result
     * @throws JSONException
     * @throws DWLiveException
     */
    private void parsePlayPathJson(String result) throws JSONException, DWLiveException {
        JSONObject object = new JSONObject(result);
        // Any result other than OK becomes GET_PLAY_URL_FAILED, which the calling task reports to
        // the listener.
        String status = object.getString("result");
        if (!"OK".equals(status)) {
            ELog.e(TAG, "parsePlayPathJsonObject，resultString is not == ok， result = " + result);
            throw new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败");
        }
        upid = object.getString("upid");
        JSONObject liveObject = object.getJSONObject("live");
        playInfo = new PlayInfo();
        playInfo.init(liveObject);

        // Player work is posted to the main thread. Without a player the info is stored but
        // nothing is prepared and sign status is not queried.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.setPlayInfo(playInfo);
                    player.setFirstPlay(true);
                    try {
                        processPlayStatus(playInfo);
                    } catch (IOException e) {
                        ELog.e(TAG, String.format(Locale.getDefault(), "processPLayStatus error %s", e.toString()));
                    }
                    // Sign status is queried after every play info update, so a punch already
                    // running is shown after each start.
                    querySignStatus(viewer.getKey());
                }
            }
        });
    }

    /**
     * 根据直播状态判断是否直接播放。
     *
     * @param playInfo
     * @throws IOException
     */
    private void processPlayStatus(PlayInfo playInfo) throws IOException {
        // Status 0 clears the ended mark and starts playing from the live edge. Status 1 (not
        // started) marks the stream ended, which blocks restartVideo, and reports
        // onStreamEnd(false). Status 2 reports onStreamEnd(true). Status 3 only logs, and any
        // other value does nothing.
        int status = playInfo.getStatus();
        switch (status) {
            case 0: // 播放中
                streamEnded = false;
                if (liveListener != null) {
                    liveListener.onStreamStart();
                }
                ELog.i(TAG, "processPLayStatus:playing");
                // Sets playStatus to PLAYING through preparePlayer once the prepare is issued.
                preparePlayer(0);
                break;
            case 1: // 准备中
                ELog.i(TAG, "processPLayStatus:preparing");
                playStatus = PlayStatus.PREPARING;
                if (liveListener != null) {
                    liveListener.onLiveStatus(playStatus);
                }
                /**
                 *状态为直播未开始
                 * */
                streamEnded = true;
                if (liveListener != null) {
                    liveListener.onStreamEnd(false);
                }
                break;
            case 2: // 已结束
                ELog.i(TAG, "processPLayStatus:finish");
                playStatus = PlayStatus.PREPARING;
                if (liveListener != null) {
                    liveListener.onStreamEnd(true);
                }
                break;
            case 3:
                ELog.i(TAG, "processPLayStatus:over watcher");
                break;
        }
    }

    /**
     * Builds the doc map from datas.docs, keyed by doc id, so a repeated id keeps the last entry.
     * A failed response is reported as DOC_LOAD_FAILED before the datas parse is still attempted;
     * JSON errors are only logged.
     */
    private void parseRoomDoc(String result) {
        try {
            JSONObject object = new JSONObject(result);
            boolean success = object.getBoolean("success");
            if (!success) {
                String msg = "room doc get failed";
                if (object.has("msg")) {
                    msg = object.getString("msg");
                }
                if (liveListener != null) {
                    liveListener.onException(new DWLiveException(ErrorCode.DOC_LOAD_FAILED, msg));
                }
                ELog.e(TAG, "parseRoomDocJsonObject，msg:" + msg);
            }
            // The old map is replaced before parsing, so a parse error leaves a new map holding
            // only the docs read so far.
            roomDocInfos = new HashMap<>();

            JSONObject dataObject = object.getJSONObject("datas");
            JSONArray docsArray = dataObject.getJSONArray("docs");
            int docsSize = docsArray.length();
            for (int i = 0; i < docsSize; i++) {
                RoomDocInfo roomDocInfo = new RoomDocInfo(docsArray.getJSONObject(i));
                String docId = roomDocInfo.getDocId();
                roomDocInfos.put(docId, new RoomDocInfo(docsArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            ELog.e(TAG, String.format(Locale.getDefault(), "parseRoomDocJsonObject:%s", e.toString()));
        }
    }

    /**
     * Entries are read in order until the first bad one. Those read before it are still delivered,
     * and an empty result sends no callback.
     */
    private void parseHistoryBroadcast(JSONArray historyBroadcast) {

        if (historyBroadcast == null || historyBroadcast.length() <= 0) {
            return;
        }
        ArrayList<BroadCastMsg> list = new ArrayList<>();

        try {
            for (int i = 0; i < historyBroadcast.length(); i++) {
                list.add(new BroadCastMsg(historyBroadcast.getJSONObject(i)));
            }
        } catch (JSONException e) {
            ELog.e(TAG, "parseHistoryBroadcast error");
        }

        if (liveListener != null && list.size() > 0) {
            liveListener.onHistoryBroadcastMsg(list);
        }

    }

    // 开启子线程真正初始化Socket
    private void initSocketTask(final boolean fromStart) {
        // Handlers are replaced on the calling thread before the pool task runs. Listeners
        // registered by the old ones stay with the old socket, which initSocket disconnects.
        ReportLogUtils.getInstance().startConnect();
        // 重新创建handler
        chatHandler = new SocketChatHandler();
        socketEventHandler = new SocketEventHandler();
        qaHandler = new SocketQaHandler();
        questionnaireHandler = new SocketQuestionnaireHandler();
        practiceHandler = new SocketPracticeHandler();
        roomHandler = new SocketRoomHandler();
        // The stored doc mode reaches the new room handler, so a mode chosen before start still
        // applies.
        roomHandler.setDocModeType(docModeType);

        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (fromStart) {
                        fetchHistoryInfo(); // 历史信息数据
                        fetchRoomDoc(); // 房间内的课件数据
                    }
                    ELog.i(TAG, "start init socket...");
                    initSocket();
                } catch (Exception e) {
                    ELog.e(TAG, "executeInitSocketTask：" + e.getLocalizedMessage());
                    if (liveListener != null) {
                        liveListener.onException(new DWLiveException(ErrorCode.CONNECT_SERVICE_FAILED, "连接服务器异常"));
                    }
                }
            }
        });
    }

    /**
     * 解析历史问答回答数据
     *
     * @param answerLogArray
     * @throws JSONException
     */
    private List<Answer> parseHistoryAnswers(JSONArray answerLogArray) throws JSONException {
        // Uses questionIds filled by parseHistoryQuestions, which parseHistoryInfo runs first. For
        // example, a private answer whose encryptId q7 is not among the viewer's own questions is
        // dropped; public answers are always kept.
        List<Answer> answerList = new ArrayList<Answer>();
        for (int i = 0; i < answerLogArray.length(); i++) {
            boolean skip = false;

            int isPrivate = answerLogArray.getJSONObject(i).getInt("isPrivate");
            String questionId = answerLogArray.getJSONObject(i).getString("encryptId");

            if (isPrivate == 1 && !questionIds.contains(questionId)) {
                skip = true;
            }

            if (!skip) {
                Answer answer = new Answer();
                answer.setHistoryAnswer((JSONObject) answerLogArray.get(i));
                answerList.add(answer);
            }
        }
        return answerList;
    }

    /**
     * Called only when the history had at least one question.
     */
    private void notifyHistoryQuestionAnswer(List<Question> questionList, List<Answer> answerList) {
        if (liveListener != null) {
            liveListener.onHistoryQuestionAnswer(questionList, answerList);
        }
    }

    /**
     * 设置播放源
     *
     * @param index
     */
    void setPlaySourceIndex(int index) {
        // Stores the index without restarting. It takes effect on the next preparePlayer, which
        // checks it against the host list before marking a retry.
        playSourceIndex = index;
    }

    /**
     * Nothing is delivered unless the room is publishing ("1"). In that case historyData is left
     * untouched.
     */
    private void parseHistoryInfo(String result) throws JSONException, DWLiveException {
        JSONObject historyObject = new JSONObject(result);
        boolean success = historyObject.getBoolean("success");
        String msg = historyObject.getString("msg");

        if (!success) {
            ELog.e(TAG, "parseHistoryInfoJsonObject error:" + msg);
            throw new DWLiveException(ErrorCode.GET_HISTORY_FAILED, msg);
        }

        JSONObject datas = historyObject.getJSONObject("datas");
        JSONObject metaObject = datas.getJSONObject("meta");

        String isPublishing = metaObject.getString("isPublishing"); // 1为 正在直播 0是直播结束了
        if (!"1".equals(isPublishing)) {
            ELog.d(TAG, "parseHistoryInfoJsonObject isPublishing:" + isPublishing);
            return;
        }
        if (metaObject.has("broadcast")) {
            JSONArray broadcastArray = metaObject.getJSONArray("broadcast"); // 广播
            parseHistoryBroadcast(broadcastArray);
        }
        List<Question> questionList = null;
        if (metaObject.has("question")) {
            JSONArray qaArray = metaObject.getJSONArray("question"); // 问答
            questionList = parseHistoryQuestions(qaArray);
        }
        if (metaObject.has("answer")) {
            final JSONArray answerArray = metaObject.getJSONArray("answer");
            List<Answer> answerList = parseHistoryAnswers(answerArray);

            // Answers are delivered only together with a non-empty question list.
            if (questionList != null && questionList.size() > 0) {
                notifyHistoryQuestionAnswer(questionList, answerList);
            }
        }
        if (metaObject.has("chatLog")) {
            JSONArray chatLog = metaObject.getJSONArray("chatLog"); // 聊天
            parseHistoryChat(chatLog);
        }
        // Doc history (page changes, animations, drawings) is gathered into one object for the doc
        // view. If the view or room handler is missing, it stays pending in historyData until a
        // doc view is set.
        this.historyData = new JSONObject();

        if (metaObject.has("pageChange")) {
            JSONArray pageChange = metaObject.getJSONArray("pageChange"); // 页面跳转
            historyData.put("pageChange", pageChange);
            // Besides being kept for the doc view, the last page change goes to the listener at
            // once.
            parseHistoryPageChange(pageChange);
        }
        if (metaObject.has("animation")) {
            JSONArray animationArray = metaObject.getJSONArray("animation"); // 动画
            historyData.put("animation", animationArray);
        }
        if (metaObject.has("draw")) {
            JSONArray documentArray = metaObject.getJSONArray("draw"); // 画笔
            historyData.put("draw", documentArray);
        }
        showPendingHistoryDoc();
        ELog.d(TAG, "live history data parse finished.");
    }

    /**
     * Builds the play URL for the current source and quality, sets the player options and starts
     * an async prepare. It returns quietly if play info, room info, player or URL is missing.
     */
    private void preparePlayer(int position) throws IOException {

        ELog.i(TAG, "preparePlayerAsync:" + position);
        if (playInfo == null) {
            ELog.e(TAG, "playInfo is null,please call start() first");
            return;
        }

        if (getRoomInfo() == null) {
            ELog.e(TAG, "roomInfo is null,please call startLogin() first");
            return;
        }

        if (player == null) {
            ELog.e(TAG, "player is not set");
            return;
        }

        String currentPlayUrl = null;

        // Rooms with delay 0 pick the URL using the secure setting. Delayed rooms always
        // request the normal URL.
        if (getRoomInfo().getDelayTime() == 0) {
            currentPlayUrl = playInfo.getPlayUrl(getRoomInfo().getMultiQuality() == 1, secure, playSourceIndex, quality);
        } else {
            currentPlayUrl = playInfo.getPlayUrl(getRoomInfo().getMultiQuality() == 1, false, playSourceIndex, quality);
        }

        if (currentPlayUrl == null) {
            ELog.e(TAG, "currentPlayUrl is null,please call start() first");
            return;
        }

        // An ordered map keeps the query in insertion order. With position 120 the URL gets the
        // query built from wsStreamTimeREL=120, and the listener hears isPlayedBack(true).
        Map<String, String> params = new LinkedHashMap<>();

        // 录播跳转，单位为秒
        if (position > 0) {
            params.put("wsStreamTimeREL", String.valueOf(position));
            if (liveListener != null) {
                liveListener.isPlayedBack(true);
            }
        } else {
            if (liveListener != null) {
                liveListener.isPlayedBack(false);
            }
        }
        if (params.size() > 0) {
            currentPlayUrl += "?" + HttpUtil.createQueryString(params);
        }

        try {
            // The player is reset before new options and a new source are applied, so the previous
            // stream's settings do not carry over.
            player.reset();
            if (player instanceof DWLivePlayer) {
                // Statistics carry the login's user and room, the live id, the viewer id and upid.
                Map<String, String> statisticsParams = new HashMap<>();
                statisticsParams.put("userid", loginParams.get("userid"));
                statisticsParams.put("roomid", loginParams.get("roomid"));
                statisticsParams.put("liveid", playInfo.getLiveId());
                statisticsParams.put("viewerid", viewer.getId());
                statisticsParams.put("upid", upid);
                player.initStatisticsParams(statisticsParams);
            }

            // 选项分类：1 format，2 codec，4 player
            if (mediaCodecEnabled) {
                // With hardware decoding on, the player enables mediacodec with automatic rotation
                // and resolution-change handling.
                player.native_profileBegin("libijkplayer.so");
                player.setOption(4, "mediacodec", 1);
                player.setOption(4, "mediacodec-auto-rotate", 1);
                player.setOption(4, "mediacodec-handle-resolution-change", 1);
            }
            player.setOption(4, "overlay-format", 842225234L); // SDL_FCC_RV32
            player.setOption(4, "soundtouch", 1);
            player.setOption(1, "dns_cache_clear", 1);
            // Rooms with no delay get minimal buffering and frame dropping to stay close to the
            // live edge.
            if (getRoomInfo().getDelayTime() == 0) {
                player.setOption(2, "skip_frame", 0);
                player.setOption(2, "skip_loop_filter", 0);

                player.setOption(4, "max_cached_duration", 0);
                player.setOption(4, "max-buffer-size", 1);

                player.setOption(4, "sync-av-start", 0);
                player.setOption(4, "start-on-prepared", 1);

                player.setOption(1, "fflags", "nobuffer");

                player.setOption(4, "infbuf", 1);
                player.setOption(4, "rtbufsize", 5000);
                player.setOption(4, "framedrop", 8);
                player.setOption(1, "flush_packets", 1);
                player.setOption(4, "probesize", 10240);
                player.setOption(4, "packet-buffering", 0);
            } else {
                // Delayed rooms cache at least 3000 ms. For example, delay 5 gives 5000, while
                // delay 2 gives 2000, raised to 3000.
                int bufferCached = getRoomInfo().getDelayTime() * 1000;
                player.setOption(4, "max_cached_duration", Math.max(bufferCached, 3000));
            }

            player.setVolume(1.0f, 1.0f);
            if (playMode == PlayMode.SOUND) {
                player.setOption(1, "analyzeduration", 20000);
                player.setDataSource(playInfo.getAudioPlayUrl(playSourceIndex));
            } else {
                if (getRoomInfo().getDelayTime() == 0) {
                    // 设置能直播时候先出画面
                    player.setOption(1, "analyzeduration", 50000);
                } else {
                    player.setOption(1, "analyzeduration", 2000000);
                }

                player.setDataSource(HttpUtil.getPlayerRtmpUrl(currentPlayUrl));
                // The current source is marked for retry only when the index falls inside the host
                // list for the secure setting.
                List<VideoUrlBean> urlBeans = playInfo.getHost(secure);
                if (urlBeans.size() > playSourceIndex) {
                    urlBeans.get(playSourceIndex).setRetry(true);
                }
            }

            player.prepareAsync();

            // PLAYING is reported right after prepareAsync is issued, before the player has
            // actually prepared.
            playStatus = PlayStatus.PLAYING;
            if (liveListener != null) {
                liveListener.onLiveStatus(playStatus);
            }

        } catch (IllegalStateException e) { // 忽略播放器状态异常
            ELog.e(TAG, "catch IllegalStateException crash, when try to play");
        }
    }

    /**
     * Only the last page change matters. Width and height default to 0 when absent, and a parse
     * error sends no callback.
     */
    private void parseHistoryPageChange(JSONArray pageChangeArray) {
        PageInfo pageInfo = null;
        int width = 0;
        int height = 0;
        try {
            if (pageChangeArray.length() > 0) {
                JSONObject pageHistoryInfo = (JSONObject) pageChangeArray.get(pageChangeArray.length() - 1);
                Log.d(TAG, "historyPageChange: " + pageHistoryInfo.toString());
                pageInfo = new PageInfo();
                pageInfo.setHistoryPageInfo(pageHistoryInfo, secure);
                if (pageHistoryInfo.has("width")) {
                    width = pageHistoryInfo.getInt("width");
                }
                if (pageHistoryInfo.has("height")) {
                    height = pageHistoryInfo.getInt("height");
                }
            }
        } catch (JSONException e) {
            ELog.e(TAG, String.format("historyPageChange:%s", e.toString()));
        }
        if (liveListener != null && pageInfo != null) {
            liveListener.onPageChange(pageInfo.getDocId(), pageInfo.getDocName(), width, height, pageInfo.getPageIndex(), pageInfo.getTotalPage());
        }

    }

    /**
     * RTC requests need a connected socket. Otherwise the RTC listener gets CONNECT_SERVICE_FAILED
     * and no request is sent.
     */
    private void requestRtcConnect(RtcClient.RtcConnectType type) {
        if (socket == null || !socket.connected()) { // 没有链接socket则返回异常
            rtcClientListener.onSpeakError(new DWLiveException(ErrorCode.CONNECT_SERVICE_FAILED, "连接服务器异常"));
            return;
        }

        rtcClient.startRtcConnect(type);
    }

    /**
     * Every event is registered before connect is called at the end, so no early event is missed.
     */
    private void registerSocketListeners() {
        socket.on("connect", onConnectListener);
        socket.on("connect_error", onConnectErrorListener);
        socket.on("disconnect", onDisconnectListener);
        socket.on("reconnect_failed", onReconnectFailedListener);
        socket.on("error", onSocketErrorListener);
        socket.on("authorized", onAuthorizedListener);
        socket.on("publish_stream", onPublishStreamListener);
        socket.on("end_stream", onEndStreamListener);
        socket.on("announcement", onAnnouncementListener);
        socket.on("change_nickname", onNickNameChangeListener);
        socket.on("start_punch", onStartPunchListener);
        socket.on("stop_punch", onStopPunchListener);
        // 注册房间相关事件监听
        roomHandler.registRoomUserCountListener(liveListener, socket);
        roomHandler.registerRoomTeacherCountListener(liveListener, socket);
        roomHandler.registInformationListener(liveListener, socket);
        roomHandler.registNotificationListener(liveListener, socket);
        roomHandler.registBanStreamListener(liveListener, socket);
        roomHandler.registUnbanStreamListener(liveListener, socket);
        roomHandler.registUserInRedminListener(liveListener, socket);
        roomHandler.registUserOutRedminListener(liveListener, socket);
        roomHandler.registBanBradcastRedminListener(liveListener, socket);

        // Draw, page and animation events are registered only if a doc view is set at this moment,
        // so the doc view must be set before start.
        if (!(docView == null)) {
            socket.on("draw", onDrawListener);
            roomHandler.registPageChangeListener(context, socket, liveListener, templateInfo, docView, secure);
            roomHandler.registPageAnimationListener(socket, templateInfo, docView);
        }
        roomHandler.registKickOutListener(this, liveListener, socket);
        roomHandler.registBroadcastMsgListener(socket, liveListener);
        roomHandler.registBroadcastMsgActionListener(socket, liveListener);
        roomHandler.registSwitchSourceListener(liveListener, socket);
        roomHandler.registRoomSettingListener(rtcClient, liveListener, socket);
        qaHandler.registQuestionListener(liveListener, socket, templateInfo);
        qaHandler.registPublishQuestionListener(liveListener, socket, templateInfo);
        qaHandler.registAnswerListener(liveListener, socket, templateInfo, viewer);

        chatHandler.registPublicChatMessageListener(liveListener, socket, templateInfo);
        chatHandler.registChatMessageStatusListener(liveListener, socket, templateInfo);
        chatHandler.registCustomMessageListener(liveListener, socket);
        // Incoming private chat is registered only when the room allows it ("1"). The viewer's own
        // private messages are always registered.
        if (roomInfo != null && roomInfo.getPrivateChat().equals("1")) {
            chatHandler.registPrivateChatListener(liveListener, socket, templateInfo);
        }
        chatHandler.registPrivateChatSelfListener(liveListener, socket, templateInfo);
        chatHandler.registSilenceUserChatMessageListener(liveListener, socket, templateInfo);
        chatHandler.registBanChatMessageListener(liveListener, socket, templateInfo);
        chatHandler.registUnBanChatMessageListener(liveListener, socket, templateInfo);
        chatHandler.registerBanDeleteChatMessageListener(liveListener, socket, templateInfo);

        socketEventHandler.registRollCallListener(liveListener, socket);
        socketEventHandler.registStartVoteListener(liveListener, socket);
        socketEventHandler.registStopVoteListener(liveListener, socket);
        socketEventHandler.registVoteResultListener(liveListener, socket);
        socketEventHandler.registStartLotteryListener(liveListener, socket);
        socketEventHandler.registStopLotteryListener(liveListener, socket);
        socketEventHandler.registWinLotteryListener(liveListener, socket, viewer);
        socketEventHandler.registPrizeSendListener(liveListener, socket);
        questionnaireHandler.registQuestionnaireListener(liveListener, socket, secure, viewer);
        questionnaireHandler.registQuestionnaireStopListener(liveListener, socket);
        questionnaireHandler.registExeternalQuestionnaireListener(liveListener, socket, secure, viewer);
        questionnaireHandler.registQuestionnaireStatisListener(liveListener, socket, secure, viewer);
        practiceHandler.registPracticePublishListener(liveListener, socket, viewer);
        practiceHandler.registPracticeStopListener(liveListener, socket);
        practiceHandler.registPracticeCloseListener(liveListener, socket);
        socket.on("accept_speak", rtcClient.onAcceptSpeak); // 连麦申请被允许
        socket.on("speak_peer_list", rtcClient.onSpeakPeerList); //连麦用户列表，这个列表只包含别的用户不会包含自己
        socket.on("speak_message", rtcClient.onSpeakMessage); //收到某个用户的sdp或者candidate信息
        socket.on("speak_disconnect", rtcClient.onSpeakDisconnect); //连麦结束
        socket.on("speak_disconnect_third_party", rtcClient.onSpeakDisconnectThird); //强制下麦
        socket.connect();
    }

    /**
     * Marks the link as up and sets connectErrorReported, so later connect errors are reported as
     * reconnect failures.
     */
    private Emitter.Listener onConnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "socket: onConnect success");
            ReportLogUtils.getInstance().reportPusher(ReportLogUtils.Code.SUCCESS,null);
            socketConnected = true;
            connectErrorReported = true;
            socketDisconnecting = false;
        }
    };

    /**
     * The first failure in a session is reported as FAIL, and every later one as
     * SOCKET_RECONNECT_FAIL.
     */
    private Emitter.Listener onConnectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            socketDisconnecting = false;
            socketConnected = false;
            if(connectErrorReported){
                ELog.i(TAG, "socket:onConnectError");
                ReportLogUtils.getInstance().reportPusher(ReportLogUtils.Code.SOCKET_RECONNECT_FAIL,null);
            }else {
                ELog.i(TAG, "socket:onConnectError");
                connectErrorReported = true;
                ReportLogUtils.getInstance().reportPusher(ReportLogUtils.Code.FAIL,null);
            }
        }
    };

    /**
     * Reports the error with the current pusher address and sets socketError for the next
     * disconnect.
     */
    private Emitter.Listener onSocketErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "socket:socket onError");
            ReportLogUtils.getInstance().reportPusher(ReportLogUtils.Code.FAIL,currentPusherUrl);
            socketError = true;
        }
    };

    /**
     * A disconnect started by initSocket is not reported. A drop while connected and errored is
     * only logged. Any other drop is reported with the pusher address. The last two cases reset
     * both flags.
     */
    private Emitter.Listener onDisconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(socketDisconnecting){
                ELog.i(TAG,"socket:onDisconnect");
                socketDisconnecting = false;
                socketConnected = false;
            }else {
                if(socketConnected && socketError ){
                    ELog.i(TAG,"socket:onDisconnect  isConnect = "+socketConnected+"  isError = "+socketError);
                }else {
                    ReportLogUtils.getInstance().reportPusher(ReportLogUtils.Code.SOCKET_DISCONNECTL,currentPusherUrl);
                    ELog.i(TAG,"socket:onDisconnect");
                }
                socketError = false;
                socketConnected = false;
            }
        }
    };

    /**
     * Switches the pusher address and reconnects. With a backup, primary goes to backup and backup
     * goes back to primary; without one, the primary is used again.
     */
    private Emitter.Listener onReconnectFailedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "socket:onReconnectFailed");
            ReportLogUtils.getInstance().reportPusher(ReportLogUtils.Code.SOCKET_FIVE_FAIL,currentPusherUrl);
            socketConnected = false;
            if (backupPusherUrl == null || TextUtils.isEmpty(backupPusherUrl)) { // 没有备用节点
                currentPusherUrl = primaryPusherUrl;
            } else {
                if (currentPusherUrl.equals(backupPusherUrl)) {
                    currentPusherUrl = primaryPusherUrl;
                } else if (currentPusherUrl.equals(primaryPusherUrl)) {
                    currentPusherUrl = backupPusherUrl;
                }
            }
            // The rebuild runs on the main thread and only with a network. It re-fetches history
            // and docs and creates a new socket on the chosen address.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        initSocketTask(true);
                    }
                }
            });
        }
    };

    /**
     * Ignored while speaking over RTC. Otherwise it starts the count timer, and on the main thread
     * it restarts play and reports onInitFinished.
     */
    private Emitter.Listener onAuthorizedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (rtcClient != null && RtcClient.isSpeaking) { // 如果此时 RTC正在连麦 等连麦完后 再初始化player
                return;
            }
            ELog.i(TAG, "socket onAuthorized");
            // 计入房间人数
            startRoomUserCountTimer(); // 开始计算人数
            // 处理播放器
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (player != null) {
                        ELog.d(TAG, String.format(Locale.getDefault(), "onAuthorized isPlaying:%b", player.isPlaying()));
                        ELog.d(TAG, String.format(Locale.getDefault(), "onAuthorized isSpeedControlTimerAlive:%b", player.isSpeedControlRunning()));
                        ELog.d(TAG, String.format(Locale.getDefault(), "onAuthorized play state:%s", player.getState().toString()));
                    }
                    // startPlay(false) also runs initSocketTask again, so the current socket is
                    // replaced as well.
                    if (player != null && player.isPlaying() && !player.isSpeedControlRunning()) {
                        // 播放中但速度控制定时器未运行时，重新获取播放地址（不重新拉取历史信息）
                        startPlay(false);
                    }
                    if (liveListener != null) {
                        if (getRoomInfo().getMultiQuality() == 1) {
                            // Reports the source count for the secure setting and either the
                            // multi-quality list or the plain quality list, matching how
                            // preparePlayer picks the URL. Before a play URL has arrived this is 0
                            // and an empty list.
                            liveListener.onInitFinished(playInfo == null ? 0 : playInfo.getHost(secure).size(), playInfo == null ? new ArrayList<>() : playInfo.getMultiQuality());
                        } else {
                            liveListener.onInitFinished(playInfo == null ? 0 : playInfo.getHost(secure).size(), playInfo == null ? new ArrayList<>() : playInfo.getQuality());
                        }
                    }
                }
            });
        }
    };

    /**
     * Draw data is applied after a wait: 1300 ms in rooms with no delay and 3000 ms otherwise. It
     * is skipped when the template has pdfView "0".
     */
    private Emitter.Listener onDrawListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if ("0".equals(templateInfo.getPdfView())) { // 如果关闭课件
                return;
            }

            final String msg = String.valueOf(args[0]);
            if (docView != null) {
                docView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again, because onDestroy may release the view during the wait.
                        if (docView != null) {
                            docView.cacheAndDraw(msg);
                        }
                    }
                }, roomInfo.getDelayTime() == 0 ? 1300 : 3000); // 等待图片切换
            }
        }
    };

    /**
     * Records now as the start time, then after 1000 ms re-fetches the play URL on the pool. A
     * failure calls stop, which also disconnects the socket and RTC.
     */
    private Emitter.Listener onPublishStreamListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onPublishStream...");
            updateLiveStartTime();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ThreadPoolManager.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fetchPlayUrl(getRoomInfo().getDelayTime() == 0);
                            } catch (JSONException | IOException e) {
                                stop();
                                if (liveListener != null) {
                                    liveListener.onException(new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败"));
                                }
                            } catch (DWLiveException e) {
                                stop();
                                if (liveListener != null) {
                                    liveListener.onException(e);
                                }
                            }
                        }
                    });
                }
            }, 1000);
        }
    };

    private Emitter.Listener onEndStreamListener = new Emitter.Listener() {
        @Override
        public void call(Object args[]) {
            ELog.i(TAG, "onEndStream...");
            if (args[0] == null) {
                ELog.e(TAG, "onEndStream args is null ");
                return;
            }
            String jsonString = (String) args[0];
            // The ended state is set before the payload is checked. An empty or malformed payload
            // still leaves the stream marked ended, but with no onStreamEnd callback. A payload
            // without "value" counts as a normal end.
            streamEnded = true;
            playStatus = PlayStatus.PREPARING;
            if (TextUtils.isEmpty(jsonString)) {
                ELog.i(TAG, "onEndStream jsonString is null");
                return;
            }

            final boolean endNormal; // 状态为直播结束且为正常显示
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // optJSONObject gives null instead of throwing, so a payload without value counts
                // as a normal end.
                JSONObject value = jsonObject.optJSONObject("value");
                if (value != null) {
                    endNormal = value.getBoolean("endNormal");
                } else {
                    endNormal = true;
                }

            } catch (JSONException e) {
                ELog.e(TAG, String.format("onEndStream %s", e.toString()));
                return;
            }

            // After 500 ms on the main thread RTC is disposed before the listener hears
            // onStreamEnd.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (rtcClient != null) {
                        rtcClient.dispose();
                    }
                    if (liveListener != null) {
                        liveListener.onStreamEnd(endNormal);
                    }
                }
            }, 500);
        }
    };

    /**
     * A release action stores the new text. Any other action clears it and reports a delete. For
     * example, action release with text "hi" reports (false, "hi"), and any other action reports
     * (true, "").
     */
    private Emitter.Listener onAnnouncementListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onAnnouncement...");
            if (args[0] == null) {
                ELog.e(TAG, "onAnnouncement args is null ");
                return;
            }
            String jsonString = (String) args[0];
            boolean isDelete = false;
            if (TextUtils.isEmpty(jsonString)) {
                ELog.i(TAG, "onAnnouncement jsonString is null");
                return;
            }
            try {
                JSONObject object = new JSONObject(jsonString);
                String action = object.getString("action");
                if ("release".equals(action)) {
                    announcement = object.getString("announcement");
                } else {
                    announcement = "";
                    isDelete = true;
                }
            } catch (JSONException e) {
                ELog.e(TAG, String.format("onAnnouncement %s", e.toString()));
                return;
            }
            if (liveListener != null) {
                liveListener.onAnnouncement(isDelete, announcement);
            }

        }
    };

    /**
     * Each field is optional and set only when present. The action is always START_PUNCH, and the
     * callback gets it on the socket thread.
     */
    private Emitter.Listener onStartPunchListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            ELog.i(TAG, "onStartPunch...");
            if (args[0] == null) {
                ELog.e(TAG, "onStartPunch args is null ");
                return;
            }
            String jsonString = (String) args[0];
            if (TextUtils.isEmpty(jsonString)) {
                ELog.i(TAG, "onStartPunch jsonString is null");
                return;
            }
            PunchAction action = null;
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                action = new PunchAction();
                if (jsonObject.has("punchId")) {
                    action.setId(jsonObject.getString("punchId"));
                }
                if (jsonObject.has("expireTime")) {
                    action.setExpireTime(jsonObject.getString("expireTime"));
                }
                if (jsonObject.has("remainDuration")) {
                    action.setRemainDuration(jsonObject.getInt("remainDuration"));
                }
                if (jsonObject.has("tips")) {
                    action.setTips(jsonObject.getString("tips"));
                }

                action.setType(PunchAction.Action.START_PUNCH);
            } catch (JSONException e) {
                ELog.e(TAG, String.format("onStartPunch %s", e.toString()));
                return;
            }

            if (punchCallback != null) {
                punchCallback.onSuccess(action);
            }
        }
    };

    /**
     * Same as start punch but without tips, and typed STOP_PUNCH so the callback can close the
     * punch.
     */
    private Emitter.Listener onStopPunchListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            ELog.i(TAG, "onStopPunch...");
            if (args[0] == null) {
                ELog.e(TAG, "onStopPunch args is null ");
                return;
            }
            String jsonString = (String) args[0];

            if (TextUtils.isEmpty(jsonString)) {
                ELog.i(TAG, "onStopPunch jsonString is null");
                return;
            }
            PunchAction action = null;
            try {
                JSONObject object = new JSONObject(jsonString);
                action = new PunchAction();
                if (object.has("punchId")) {
                    action.setId(object.getString("punchId"));
                }

                if (object.has("expireTime")) {
                    action.setExpireTime(object.getString("expireTime"));
                }

                if (object.has("remainDuration")) {
                    action.setRemainDuration(object.getInt("remainDuration"));
                }

                action.setType(PunchAction.Action.STOP_PUNCH);
            } catch (JSONException e) {
                ELog.e(TAG, String.format("onStopPunch %s", e.toString()));
                return;
            }
            if (punchCallback != null) {
                punchCallback.onSuccess(action);
            }
        }
    };

    /**
     * The event's first argument becomes the viewer's name. An empty value leaves the name
     * unchanged.
     */
    private Emitter.Listener onNickNameChangeListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (args[0] == null) {
                ELog.e(TAG, "onNickNameChange args is null ");
                return;
            }
            String data = args[0].toString();

            if (!TextUtils.isEmpty(data)) {
                viewer.setName(data);
            }

        }
    };
}
