/*
 * Plays a recorded live-class replay on Android and keeps a document view in step with the video.
 * startPlayReplay resets the previous session, creates a new player and logs in on a background
 * thread. The login result leads, on that same thread, to the DRM server starting, the socket
 * connecting, the play URL being fetched (which starts playback) and the chat, Q&A and document
 * history being fetched. Once the player is prepared, a one-second timer reports the position to
 * the listener. On each tick it moves every pending page, drawing and animation item whose time
 * has been reached to the handler, which applies them to the document widgets. One shared instance
 * holds all of this state, so each new startPlayReplay replaces the previous session.
 */
package com.bokecc.sdk.mobile.live.replay.flexible;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.bokecc.sdk.mobile.drm.DESUtil;
import com.bokecc.sdk.mobile.drm.DRMServer;
import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.pojo.PageInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawInterface;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLiveInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageAnimation;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageChange;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.socket.SocketIOHelper;
import com.bokecc.sdk.mobile.live.socket.SocketIOPool;
import com.bokecc.sdk.mobile.live.util.DevicesUtil;
import com.bokecc.sdk.mobile.live.util.HttpUtil;
import com.bokecc.sdk.mobile.live.widget.DocImageView;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;
import com.bokecc.sdk.mobile.live.widget.DocWebViewClient;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 灵活回放SDK对象
 * <p>包括与服务器的交互、对SDK各种核心方法的调用以及视频的播放等</p>
 * <b>主要的public方法</b>：
 * <ol>
 * <li>获取DWLiveFlexibleReplay的实例化对象 {@link #getInstance}</li>
 * <li>设置接收直播信息监听事件的监听器 {@link #setDWLiveFlexibleReplayListener}</li>
 * <li>设置显示直播文档的view {@link #setDocView}</li>
 * <li>设置Surface，用来显示播放内容 {@link #setSurface}</li>
 * <li>登录直播间 {@link #startPlayReplay}</li>
 * <li>观看过程中改变回放过程的播放状态（例如暂停） {@link #changePlayerStatus}</li>
 * <li>设置播放速度 {@link #setPlaySpeed}</li>
 * <li>拖动视频时，设置需要跳转到的时间位置 {@link #setSeekPosition}</li>
 * <li>暂停观看 {@link #onPause}</li>
 * </ol>
 */
public class DWLiveFlexibleReplay {

    // 该类的实例化对象
    private static DWLiveFlexibleReplay instance = new DWLiveFlexibleReplay();

    // 播发器
    private IjkMediaPlayer player;
    // 登录返回的会话ID
    private String sessionId;
    // Context
    private Context context;
    // 登录参数
    private Map<String, String> loginParams;
    // 是否支持安全连接，true支持，false不支持（默认）
    private boolean secure = false;
    // 播放地址
    private String playUrl;
    // 安全播放地址
    private String securePlayUrl;
    // 解密的token
    private String pcmToken;
    /**
     * Encrypted video id taken from the login result and sent as videoid when the play URL is
     * requested.
     */
    private String videoId;
    // surface，用来显示播放内容
    private Surface surface;

    /**
     * Login identifiers kept from startPlayReplay and reused by the play-URL and history requests.
     */
    private String roomId;
    private String userId;
    private String recordId;

    /**
     * Local proxy started after login; only used when the play response carries a non-empty
     * pcmtoken.
     */
    private DRMServer drmServer;
    /**
     * The one progress task currently scheduled; startProgressTimer cancels it before scheduling a
     * replacement.
     */
    private TimerTask progressTask;
    /**
     * A single Timer for the life of the singleton; it is never cancelled, only its tasks are.
     */
    private Timer timer = new Timer();

    /*在房间对象的配置信息*/
    private String encryptRecordId;
    /**
     * Template switches read by parseCallbackInfo: each of the chat, Q&A and document histories is
     * parsed only when its view flag equals "1".
     */
    private TemplateInfo templateInfo;
    private RoomInfo roomInfo;
    private ReplayLiveInfo replayLiveInfo;

    /**
     * Built from the pusherNode block of the login result in handleLoginResult, before initSocket
     * uses it.
     */
    private String socketUrl;
    private Socket socket;

    /**
     * Page records from the history, sorted by time next to replayItems.
     */
    private ArrayList<ReplayPageInfo> pageInfos = new ArrayList<ReplayPageInfo>();

    /**
     * Full time-sorted list of page changes, drawings and animations for the replay; it is never
     * consumed directly, only copied into pendingReplayItems.
     */
    private ArrayList<ReplayDrawInterface> replayItems = new ArrayList<ReplayDrawInterface>();
    /**
     * Items not yet sent to the handler, in ascending time order; dispatchDrawEvents removes each
     * one it sends, and resetDrawInfo refills it from replayItems.
     */
    private ArrayList<ReplayDrawInterface> pendingReplayItems;

    /**
     * Questions keyed by question id, so answers can be attached by the matching encryptId; a
     * repeated id keeps only the last question.
     */
    private Map<String, ReplayQAMsg> questionMsgs;
    /**
     * Sorted with a ReplayQAMsg used as comparator; elements that compare as equal are kept once
     * by TreeSet.
     */
    private TreeSet<ReplayQAMsg> qaMsgs;
    private TreeSet<ReplayChatMsg> chatMessages;

    /**
     * The image and web views below are taken from this DocView in setDocView; the handler uses
     * them without checking for null in most cases.
     */
    private DocView docView;
    private DocImageView docImageView;
    private DocWebView docWebView;

    private DWLiveFlexibleReplayListener replayListener;

    /**
     * Playback second reached by the last dispatch pass; a smaller new value means the user seeked
     * backward.
     */
    private long previousPosition = 0;

    // 文档handler，在主线程中更新文档、画线和动画
    private Handler handler = new Handler() {

        // Handler created without a looper argument, so it runs on the looper of the thread that
        // initializes this class. The codes are 2 for a page change, 3 for an animation, 11 to add
        // a drawing path, and 12, sent once at the end of each dispatch pass, to show the paths;
        // case 1 draws a path in one step.
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // Draw data is stored as a JSON string and parsed here; a malformed entry is
                    // only logged and skipped.
                    ReplayDrawData replayDrawData = (ReplayDrawData) message.obj;
                    try {
                        docImageView.drawPath(new JSONObject(replayDrawData.getData()), false);
                    } catch (JSONException e) {
                        Log.e("DWLiveFlexibleReplay", e.getLocalizedMessage());
                    }
                    break;
                case 2:
                    ReplayPageChange pageChange = (ReplayPageChange) message.obj;
                    final PageInfo pageInfo = new PageInfo();
                    pageInfo.setPageIndex(pageChange.getPageNum());
                    // The page URL is rebuilt according to the secure flag before it is used for
                    // the background image.
                    pageInfo.setPageUrl(HttpUtil.getUrl(pageChange.getUrl(), secure));
                    pageInfo.setDocId(pageChange.getEncryptDocId());
                    pageInfo.setUseSDk(pageChange.isUseSDK());
                    pageInfo.setWidth(pageChange.getWidth());
                    pageInfo.setHeight(pageChange.getHeight());

                    // Pages that use the SDK are shown as a scaled web page over the image. The
                    // other pages use only the image view, with the web view hidden.
                    if (pageInfo.isUseSDk()) {
                        docWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                int screenWidth = DevicesUtil.getDeviceScreenWidth(context);
                                // Scales the page to the screen width while keeping its aspect
                                // ratio. For example, a 1000x750 page on a 1080-pixel screen
                                // becomes 1080x810.
                                pageInfo.setHeight((int) (pageInfo.getHeight() * ((float) screenWidth / pageInfo.getWidth())));
                                pageInfo.setWidth(screenWidth);
                                docView.setDocLayoutParams(pageInfo.getWidth(), pageInfo.getHeight(), isPortrait(), false);
                                docWebView.setWebViewClient(new DocWebViewClient(docWebView));
                                docImageView.setVisibility(View.VISIBLE);
                                docImageView.setBackgroundBitmap(pageInfo);
                                if (pageInfo.getPageUrl() != null && pageInfo.getPageUrl().endsWith(".jpg")) {
                                    // A page URL such as .../p3.jpg is loaded as
                                    // .../p3/index.html. The replace call changes every ".jpg" in
                                    // the string, not just the suffix.
                                    String url = pageInfo.getPageUrl().replace(".jpg", "/index.html");
                                    docWebView.loadUrl(url);
                                }
                                docWebView.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        docImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (docWebView != null) {
                                    docWebView.setVisibility(View.GONE);
                                }
                                if (docImageView != null) {
                                    docImageView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // Unlike the visibility change posted above, the background and layout are
                        // set directly on the handler's thread.
                        docImageView.setBackgroundBitmap(pageInfo);
                        docView.setDocLayoutParams(pageInfo.getWidth(), pageInfo.getHeight(), isPortrait(), true);
                    }
                    break;
                case 3:
                    ReplayPageAnimation replayPageAnimation = (ReplayPageAnimation) message.obj;

                    try {
                        // Animation steps are passed to the page script as a JSON object with
                        // docid, step and page, through a javascript: URL on the web view.
                        final JSONObject animationChange = new JSONObject();
                        animationChange.put("docid", replayPageAnimation.getEncryptDocId());
                        animationChange.put("step", replayPageAnimation.getStep());
                        animationChange.put("page", replayPageAnimation.getPageNum());

                        docWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                docWebView.loadUrl("javascript:on_cc_live_dw_animation_change(" + animationChange.toString() + ")");
                                docWebView.setVisibility(View.VISIBLE);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case 11:
                    replayDrawData = (ReplayDrawData) message.obj;
                    try {
                        docImageView.addDrawPath(new JSONObject(replayDrawData.getData()));
                    } catch (JSONException e) {
                        Log.e("DWLiveFlexibleReplay", e.getLocalizedMessage());
                    }
                    break;
                case 12:
                    // Sent after every pass, even one that added nothing, so the paths added with
                    // code 11 during that pass are shown together.
                    docImageView.showDrawPath(false);
                    break;
            }
        }
    };

    /**
     * Runs once, during static initialization; the lists and map are later replaced for each
     * session rather than cleared.
     */
    private DWLiveFlexibleReplay() {
        loginParams = new HashMap<String, String>();
        pageInfos = new ArrayList<ReplayPageInfo>();
        replayItems = new ArrayList<ReplayDrawInterface>();
    }

    /**
     * 获得DWLiveFlexibleReplay的sington实例
     *
     * @return DWLiveFlexibleReplay的sington实例
     */
    public static DWLiveFlexibleReplay getInstance() {
        // Always the same instance; separate replays share its player, socket, timer and document
        // state.
        return instance;
    }

    /**
     * 改变播放器的播放状态
     *
     * @param status true播放, false暂停
     */
    public void changePlayerStatus(boolean status) {
        // Does nothing before startPlayReplay has created a player or after onDestroy has released
        // it.
        if (player == null) {
            Log.e("DWLiveFlexibleReplay", "palyer is null");
            return;
        }

        // Starts only a playable player and pauses only a playing one, so repeated calls with the
        // same value do nothing. Unlike onPause, it does not notify the listener.
        if (status && player.isPlayable()) {
            player.start();
        } else if (!status && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * 获得直播回放的信息
     *
     * @return 直播回放的信息
     */
    public ReplayLiveInfo getReplayLiveInfo() {
        return replayLiveInfo;
    }

    /**
     * 获得房间配置信息
     *
     * @return 房间配置信息
     */
    public RoomInfo getRoomInfo() {
        return roomInfo;
    }

    /**
     * 释放SDK核心对象(断开Socket、销毁播放器、关闭DRM服务等)
     */
    public void onDestroy() {
        // Clears the surface and room data and releases the socket, player and DRM server. The
        // progress task stays scheduled, but each tick returns at once because player is null.
        surface = null;
        roomInfo = null;
        replayLiveInfo = null;

        if (socket != null) {
            SocketIOPool.disConnectSocket();
        }

        if (player != null) {
            player.stop();
            player.release();
            player = null;
            Log.w("DWLiveFlexibleReplay", "Release Player");
        }

        if (drmServer != null) {
            drmServer.stop();
            drmServer = null;
        }
    }

    /**
     * 暂停观看
     */
    public void onPause() {
        // Pausing notifies onPlayStatusChange(false) only when the player was actually playing.
        if (player != null && player.isPlaying()) {
            player.pause();
            if (replayListener != null) {
                replayListener.onPlayStatusChange(false);
            }
        }
    }

    /**
     * 设置接收直播信息监听事件的监听器
     */
    public void setDWLiveFlexibleReplayListener(DWLiveFlexibleReplayListener listener) {
        replayListener = listener;
    }

    /**
     * 设置DocView，用于显示直播间中的各种文件
     *
     * @param docView -- DocView对象
     */
    public void setDocView(DocView docView) {
        this.docView = docView;
        // The image and web views are cached here and are not refreshed later, so a new DocView
        // takes effect only when this is called again.
        if (docView != null) {
            this.docImageView = docView.getImageView();
            this.docWebView = docView.getWebView();
        } else {
            Log.w("DWLiveFlexibleReplay", "docview is null");
        }
    }

    /**
     * 设置播放速度
     * @param speed
     */
    public void setPlaySpeed(float speed) {
        if (player == null) {
            Log.e("DWLiveFlexibleReplay", "set Play Speed Failed, player == null");
            return;
        }
        // Applied directly to the current player; a later startPlayReplay creates a new player
        // that does not keep this speed.
        player.setSpeed(speed);
    }

    /**
     * 设置是否为安全连接
     *
     * @param secure
     */
    public void setSecure(boolean secure) {
        // Read when the page and socket URLs are built and the stream is chosen, so it must be set
        // before startPlayReplay to affect the whole session.
        this.secure = secure;
    }

    /**
     * 拖动视频时可以调用此接口，通知观看跳转到某一位置
     *
     * @param position 拖动视频播放的时间位置
     */
    public void setSeekPosition(long position) {
        if (player == null) {
            Log.e("DWLiveFlexibleReplay", "SeekPosition Failed, player == null");
            return;
        }
        // Seeks only once the player is playable; the target is passed straight to seekTo. A
        // backward seek makes the next dispatch pass reset and replay the document state.
        if (player.isPlayable()) {
            player.seekTo(position);
        }
    }

    /**
     * 设置Surface，用来显示播放内容
     *
     * @param surface -- 用来显示播放内容
     */
    public void setSurface(Surface surface) {
        // Kept so startPlayback can attach it later when the player does not exist yet; it is also
        // applied at once to an existing player.
        this.surface = surface;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    /**
     * @param replayLoginInfo 直播回放登录信息
     */
    public void startPlayReplay(Context context, ReplayLoginInfo replayLoginInfo) {
        // The application context is kept so the singleton does not hold an Activity; isPortrait
        // and the handler read it later.
        this.context = context.getApplicationContext();
        // 清空登录参数
        if (loginParams != null) {
            loginParams.clear();
        }

        // The login parameters are already cleared at this point, even when the call returns
        // early.
        if (replayLoginInfo == null) {
            Log.e("DWLiveFlexibleReplay", "login info is null...");
            return;
        }

        // userId是否为null
        if (TextUtils.isEmpty(replayLoginInfo.getRoomId()) || TextUtils.isEmpty(replayLoginInfo.getUserId())) {
            // Empty ids are only logged; login still proceeds and the server decides.
            Log.e("DWLiveFlexibleReplay", "roomid or userid is empty...");
        }

        // liveId 和 recordId是否为null
        if (TextUtils.isEmpty(replayLoginInfo.getLiveId()) && TextUtils.isEmpty(replayLoginInfo.getRecordId())) {
            Log.e("DWLiveFlexibleReplay", "liveId and recordid is empty...");
        }

        //每次进来要先清空
        if (player != null) {
            // The previous session's player is fully torn down before a fresh one is made, so old
            // listeners cannot fire into the new session.
            player.stop();
            player.reset();
            player.release();
            player = null;
            Log.w("DWLiveFlexibleReplay", "Release Player For ReNew");
        }



        if (socket != null) {
            SocketIOPool.disConnectSocket();
        }

        // 清空list、docview画布
        replayItems = new ArrayList<ReplayDrawInterface>();
        resetDrawInfo();

        if (loginParams == null) {
            loginParams = new HashMap<String, String>();
        }

        roomId = replayLoginInfo.getRoomId();
        userId = replayLoginInfo.getUserId();
        recordId = replayLoginInfo.getRecordId();

        /*对参数进行配置*/
        loginParams.put("userid", userId);
        loginParams.put("roomid", roomId);
        loginParams.put("liveid", replayLoginInfo.getLiveId());
        loginParams.put("recordid", recordId);
        loginParams.put("viewername", replayLoginInfo.getViewerName());
        loginParams.put("viewertoken", replayLoginInfo.getViewerToken());
        // Created synchronously, so setSurface, setSeekPosition and the others find a player
        // before the login thread finishes.
        player = new IjkMediaPlayer();
        Log.w("DWLiveFlexibleReplay", "Create Player");
        // 子线程中请求登录接口
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.w("DWLiveFlexibleReplay", "开始执行登录回放直播间的操作");
                    // 根据loginParams请求登录接口, 10秒超时
                    String httpRequestUrl = "https://view.live-host.example/api/callback/login?" + HttpUtil.createQueryString(loginParams);
                    // Blocking request with a 10000 ms timeout; a failed request gives null, which
                    // handleLoginResult turns into a login failure.
                    String httpResult = DWHttpRequest.retrieve(httpRequestUrl, 10000);
                    // 处理登录结果
                    handleLoginResult(httpResult);
                } catch (JSONException e) {
                    // Failures are reported through onLoginFailed on this background thread; the
                    // player created above stays allocated but unused.
                    Log.w("DWLiveFlexibleReplay", "登录回放直播间失败，JSONException 错误信息" + e.getLocalizedMessage());
                    // 回调登陆失败事件(JSONException)
                    if (replayListener != null) {
                        replayListener.onLoginFailed("登录回放直播间失败，JSONException ：" + e.getLocalizedMessage());
                    }
                } catch (DWLiveException e) {
                    Log.w("DWLiveFlexibleReplay", "登录回放直播间失败，DWLiveException 错误信息" + e.getLocalizedMessage());
                    // 回调登陆失败事件(DWLiveException)
                    if (replayListener != null) {
                        replayListener.onLoginFailed("登录回放直播间失败，DWLiveException ：" + e.getLocalizedMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * 请求回放数据信息
     *
     * @throws JSONException
     * @throws DWLiveException
     */
    private void requestCallbackInfo() throws JSONException, DWLiveException {
        // Asks for the chat, Q&A, drawing, page and animation history of this record, 10 seconds
        // at most, and hands the body to parseCallbackInfo.
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("roomid", roomId);
        params.put("recordid", recordId);
        String callbackUrl = "https://view.live-host.example/api/view/callback/info?" + HttpUtil.createQueryString(params);
        String callbackRst = DWHttpRequest.retrieve(callbackUrl, 10000);
        parseCallbackInfo(callbackRst);
    }

    /**
     * 初始化Socket服务
     *
     * @throws DWLiveException
     * @throws URISyntaxException
     */
    private void initSocket() throws URISyntaxException, DWLiveException {

        Log.w("DWLiveFlexibleReplay", "初始化SocketIO");
        IO.Options opts = new IO.Options();
        // The socket comes from a shared pool. If the pool returns null, the method returns
        // without connecting and without an error.
        socket = SocketIOPool.getSocketIO(socketUrl, opts);
        if (socket != null) {

            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Log.w("DWLiveFlexibleReplay", "socket connected");
                }
            });
            socket.connect();
        }
    }

    /**
     * 解析翻页信息
     *
     * @param jsonArray 翻页数据
     */
    private void parsePageChanges(JSONArray jsonArray) throws JSONException {

        // Each page-change entry is recorded twice: as page info, and as a timeline item built
        // with the secure flag.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            pageInfos.add(new ReplayPageInfo(object));
            replayItems.add(new ReplayPageChange(object, secure));
        }
    }

    /**
     * 解析问题消息
     *
     * @param questionArray 问题消息
     */
    private void parseQuestions(JSONArray questionArray) throws JSONException {
        // Replaces any earlier session's questions; parseAnswers depends on this map, so it must
        // run first.
        questionMsgs = new HashMap<String, ReplayQAMsg>(); //保存问题
        for (int i = 0; i < questionArray.length(); i++) {
            ReplayQAMsg replayQAMsg = new ReplayQAMsg();
            replayQAMsg.setQuestionMsg(questionArray.getJSONObject(i));
            questionMsgs.put(replayQAMsg.getReplayQuestionMsg().getQuestionId(), replayQAMsg);
        }
    }

    // 清空文档画布，并重新生成待分发的回放数据
    private void resetDrawInfo() {
        if (docImageView != null) {
            // Clears what has been drawn, then copies the whole sorted timeline into a new pending
            // list, so a later pass can replay every item from time zero.
            docImageView.clearDrawInfo();
        }
        if (docWebView != null) {
            docWebView.clearPageInfo();
        }
        pendingReplayItems = new ArrayList<ReplayDrawInterface>(replayItems);
    }

    /**
     * 分发问答消息
     */
    private void publishQuestionAnswers() {
        // Sends a fresh sorted snapshot, with any answers attached, to the listener on the calling
        // background thread.
        qaMsgs = new TreeSet<ReplayQAMsg>(new ReplayQAMsg());
        qaMsgs.addAll(questionMsgs.values());
        if (replayListener != null) {
            replayListener.onQuestionAnswer(qaMsgs);
        }
    }

    //播放DRM视频，启动DRM服务
    private void startDrmServer() {
        // Only one server per instance. If start throws, the error is printed and the field stays
        // set, so later DRM URLs still read its port.
        if (drmServer == null) {
            drmServer = new DRMServer();
            try {
                drmServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //开启定时器，定时获取当前的播放进度
    private void startProgressTimer() {
        // Cancelling the old task first keeps only one task reporting progress on the shared
        // timer.
        if (progressTask != null) {
            progressTask.cancel();
        }
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // Read once: onDestroy may null the field on the main thread meanwhile, and an
                // exception here would end the singleton's Timer for good.
                final IjkMediaPlayer player = DWLiveFlexibleReplay.this.player;
                if (player == null || !player.isPlaying()) {
                    return;
                }
                // Position in milliseconds, read once so the reported time and the dispatched time
                // match.
                long currentPosition = player.getCurrentPosition();
                if (replayListener != null) {
                    // Near the end the full duration is reported. For example, with a duration of
                    // 60000 and a position of 59600, the gap of 400 is under 500, so
                    // onPlayTime(60000) is sent.
                    if (player.getDuration() - player.getCurrentPosition() < 500) {
                        replayListener.onPlayTime(player.getDuration());
                    } else {
                        replayListener.onPlayTime(currentPosition);
                    }
                }
                if (player == null || !player.isPlaying() || docView == null) {
                    return;
                }
                // Timeline items are compared in whole seconds. For example, a position of 12345
                // ms dispatches every pending item with a time of 12 or less.
                dispatchDrawEvents(currentPosition / 1000);
            }
        };
        // Runs at once and then every 1000 ms on the Timer thread, not the UI thread.
        timer.schedule(progressTask, 0, 1000);
    }

    /**
     * 设置请求播放的parm，进行播放地址的请求
     *
     * @throws JSONException
     * @throws DWLiveException
     */
    private void requestVodPlayUrl() throws JSONException, DWLiveException {

        Random random = new Random();
        // A random value from 0 to 9999 is sent as rnd, so repeated requests have different
        // queries.
        int rnd = random.nextInt(10000);
        Map<String, String> param = new HashMap<String, String>();
        param.put("userid", userId);
        param.put("recordid", recordId);
        param.put("videoid", videoId);
        // The second put uses the same key, so the query carries encryptRecordId as recordid.
        param.put("recordid", encryptRecordId);
        param.put("rnd", rnd + "");
        String query = HttpUtil.createQueryString(param);
        String reqUrl = "https://view.live-host.example/api/vod/v2/play/mobilesdk?" + query;
        String result = DWHttpRequest.retrieve(reqUrl, 10000);
        // Parsing sets playUrl, securePlayUrl and pcmToken, which startPlayback then reads; parse
        // failures throw before playback begins.
        parsePlayInfo(result);
        startPlayback();
    }

    /**
     * 处理登陆信息，获取房间的配置信息
     *
     * @param result 房间配置的信息
     */
    private void handleLoginResult(String result) throws JSONException, DWLiveException {
        // A null result means the request failed; it is turned into LOGIN_FAILED so the caller
        // reports onLoginFailed.
        if (result == null) {
            Log.e("DWLiveFlexibleReplay", "登录回放直播间失败，result = null");
            throw new DWLiveException(ErrorCode.LOGIN_FAILED, "登陆失败");
        }

        JSONObject jsonObject = new JSONObject(result);

        boolean isSuccess = jsonObject.getBoolean("success");
        if (!isSuccess) {
            Log.e("DWLiveFlexibleReplay", "登录回放直播间失败，!isSuccess");
            throw new DWLiveException(ErrorCode.LOGIN_FAILED, jsonObject.getString("msg"));
        }

        //登陆成功，配置房间信息
        JSONObject datas = jsonObject.getJSONObject("datas");
        // Missing keys make getString or getJSONObject throw JSONException, which the login thread
        // also reports as a login failure.
        sessionId = datas.getString("sessionId");
        templateInfo = new TemplateInfo(datas.getJSONObject("template"));
        videoId = datas.getJSONObject("live").getString("encryptRecordvideoId");
        encryptRecordId = datas.getString("encryptRecordId");
        roomInfo = new RoomInfo(datas.getJSONObject("room"));
        replayLiveInfo = new ReplayLiveInfo(datas.getJSONObject("live"));

        // Started before the play URL is known, so the port exists if the play response turns out
        // to need the DRM proxy.
        startDrmServer();

        // 登陆成功回调
        if (replayListener != null) {
            // onLogin fires before the socket and play URL exist. A URISyntaxException after this
            // point is only logged, while a DWLiveException or JSONException still reaches
            // onLoginFailed.
            replayListener.onLogin(roomInfo, templateInfo);
        }
        JSONObject pusherObj = datas.getJSONObject("pusherNode");
        String roomEncryptId = datas.getJSONObject("room").getString("encryptId");
        // The socket address is built from the pusher node, the session id, the secure flag and
        // the room's encrypted id.
        socketUrl = SocketIOHelper.getReplayPusherUrl(pusherObj, sessionId, secure, "primary", roomEncryptId);

        try {
            if (sessionId == null) {
                Log.e("DWLiveFlexibleReplay", "sessionId == null");
                return;
            }
            // Socket通信
            initSocket();

            // 获取视频播放地址
            requestVodPlayUrl();

            // 历史消息等
            requestCallbackInfo();

        } catch (DWLiveException e) {
            Log.e("DWLiveFlexibleReplay", "开始回放失败，DWLiveException：" + e.getLocalizedMessage());
            // Rethrown so startPlayReplay reports onLoginFailed.
            throw e;
        } catch (URISyntaxException e) {
            Log.e("DWLiveFlexibleReplay", "开始回放失败，URISyntaxException：" + e.getLocalizedMessage());
        }
    }

    private boolean isPortrait() {
        // Requires context, which is set only in startPlayReplay.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    //设置视频的播放地址，添加播放器的监听事件
    private void startPlayback() {
        // Both are needed; a player released by onDestroy or a missing URL skips playback
        // silently.
        if (playUrl == null || player == null) {
            return;
        }
        try {
            player.setOption(4, "soundtouch", 1L);
            player.setSurface(surface);
            // With a token, the chosen URL (secure or plain) is proxied through the local DRM
            // server. Without a token, it is played directly.
            if (secure && !TextUtils.isEmpty(securePlayUrl)) {
                // The secure URL is used only when secure is set and the server sent one;
                // otherwise the plain playUrl is used.
                if (TextUtils.isEmpty(pcmToken)){
                    player.setDataSource(securePlayUrl);
                } else {
                    // The DRM URL sends the player to the local server with the real URL encoded
                    // as its url parameter. The token is set on the static DESUtil field and the
                    // server is reset before the player opens it.
                    String url = "http://127.0.0.1:" + getDrmPort() + "/?url=" + URLEncoder.encode(securePlayUrl);
                    DESUtil.token = pcmToken;
                    drmServer.reset();
                    player.setDataSource(url);
                }
            } else {
                if (TextUtils.isEmpty(pcmToken)) {
                    player.setDataSource(playUrl);
                } else {
                    String url = "http://127.0.0.1:" + getDrmPort() + "/?url=" + URLEncoder.encode(playUrl);
                    DESUtil.token = pcmToken;
                    drmServer.reset();
                    player.setDataSource(url);
                }
            }

            player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    if (replayListener != null) {
                        // On preparation the listener first gets the duration in milliseconds,
                        // then the prepared event, then a playing status, and the progress timer
                        // starts.
                        replayListener.onDuration(iMediaPlayer.getDuration());
                        replayListener.onPrepared();
                        replayListener.onPlayStatusChange(true);
                    }
                    startProgressTimer();
                }
            });

            player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    if (replayListener != null) {
                        replayListener.onCompletion();
                    }
                }
            });

            player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                    switch (what) {
                        case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            Log.w("DWLiveFlexibleReplay", "Video Rendering Start");
                            break;

                        case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                            Log.w("DWLiveFlexibleReplay", "Buffering Start");
                            if (replayListener != null) {
                                replayListener.onBufferStart();
                                replayListener.onPlayStatusChange(false);
                            }
                            break;

                        case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                            Log.w("DWLiveFlexibleReplay", "Buffering End");
                            // The player is restarted when buffering ends and the listener is told
                            // it is playing again.
                            iMediaPlayer.start();
                            if (replayListener != null) {
                                replayListener.onBufferEnd();
                                replayListener.onPlayStatusChange(true);
                            }
                            break;
                    }
                    // Returning true marks every info event as handled, including the ones that
                    // are not matched here.
                    return true;
                }
            });

            // Playback is prepared asynchronously. Any exception from setup is only logged, so the
            // caller gets no failure callback.
            player.prepareAsync();
            player.start();
        } catch (IllegalStateException e) {
            Log.e("DWLiveFlexibleReplay", "catch IllegalStateException crash, when try to play");
        } catch (Exception e) {
            Log.e("DWLiveFlexibleReplay", "catch Exception crash：" + e.getLocalizedMessage());
        }
    }

    //解析聊天等的配置的信息
    private void parseCallbackInfo(String callbackRst) throws JSONException, DWLiveException {
        // A null body means the request failed; a false success flag gives PROCESS_FAIL. Both
        // reach onLoginFailed through the login thread.
        if (callbackRst == null) {
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
        }

        JSONObject jsonObj = new JSONObject(callbackRst);
        Boolean isSuccess = jsonObj.getBoolean("success");

        if (!isSuccess) {
            throw new DWLiveException(ErrorCode.PROCESS_FAIL, "获取历史信息失败");
        }

        JSONObject meta = jsonObj.getJSONObject("datas").getJSONObject("meta");

        // Needs templateInfo from login; chat is parsed only when the template's chat view is "1".
        if ("1".equals(templateInfo.getChatView())) {
            JSONArray chatLog = meta.getJSONArray("chatLog");
            parseChatMessages(chatLog);
        }

        if ("1".equals(templateInfo.getQaView())) {
            // 问题和回复消息
            JSONArray questions = meta.getJSONArray("question");
            parseQuestions(questions);
            JSONArray answers = meta.getJSONArray("answer");
            parseAnswers(answers);
            publishQuestionAnswers();
        }

        // Drawing history is loaded only when a DocView was set before this point; setting it
        // later leaves the timeline empty.
        if ("1".equals(templateInfo.getPdfView()) && docView != null) {
            // 画线数据
            replayItems = new ArrayList<ReplayDrawInterface>();
            pageInfos = new ArrayList<ReplayPageInfo>();
            JSONArray draws = meta.getJSONArray("draw");
            parseDrawData(draws);
            // 翻页数据
            JSONArray pageChanges = meta.getJSONArray("pageChange");
            parsePageChanges(pageChanges);
            // 动画效果
            JSONArray animations = meta.getJSONArray("animation");
            parseAnimations(animations);
            // 根据time排序
            Collections.sort(replayItems, new Comparator<ReplayDrawInterface>() {
                @Override
                public int compare(ReplayDrawInterface o1, ReplayDrawInterface o2) {
                    Integer time1 = o1.getTime();
                    Integer time2 = o2.getTime();
                    if (time1 == time2) {
                        return 0;
                    } else {
                        return time1.compareTo(time2);
                    }
                }
            });
            // 根据pageTime排序
            Collections.sort(pageInfos, new Comparator<ReplayPageInfo>() {
                @Override
                public int compare(ReplayPageInfo o1, ReplayPageInfo o2) {
                    Integer time1 = o1.getTime();
                    Integer time2 = o2.getTime();
                    if (time1 == time2) {
                        return 0;
                    } else {
                        return time1.compareTo(time2);
                    }
                }
            });
            // 复位画线信息
            resetDrawInfo();
        }
    }

    /**
     * Appends every animation step to the shared timeline; sorting happens afterwards in
     * parseCallbackInfo.
     */
    private void parseAnimations(JSONArray animations) throws JSONException {
        for (int i = 0; i < animations.length(); i++) {
            JSONObject object = animations.getJSONObject(i);
            replayItems.add(new ReplayPageAnimation(object));
        }
    }

    //解析聊天消息
    private void parseChatMessages(JSONArray chatArray) throws JSONException {
        // A ReplayChatMsg is used as comparator, so messages that compare as equal appear only
        // once; the listener receives the whole set at once.
        chatMessages = new TreeSet<ReplayChatMsg>(new ReplayChatMsg());
        for (int i = 0; i < chatArray.length(); i++) {
            ReplayChatMsg replayChatMsg = new ReplayChatMsg(chatArray.getJSONObject(i));
            chatMessages.add(replayChatMsg);
        }

        if (replayListener != null) {
            replayListener.onChatMessage(chatMessages);
        }
    }

    //解析播放链接
    private void parsePlayInfo(String result) throws JSONException, DWLiveException {
        if (result == null) {
            throw new DWLiveException(ErrorCode.NETWORK_ERROR, "网络问题");
        }
        JSONObject jsonObj = new JSONObject(result);
        // A missing isValid key throws JSONException; an empty value or "false" gives
        // GET_PLAY_URL_FAILED.
        String isValid = jsonObj.getString("isValid");

        if (TextUtils.isEmpty(isValid)) {
            throw new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败");
        }
        if ("false".equals(isValid)) {
            throw new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败");
        }
        JSONArray videoArray = jsonObj.getJSONArray("video");
        if (videoArray == null || videoArray.length() == 0) {
            throw new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败");
        }
        // Only the first video entry is used. optString gives an empty string for a missing key,
        // so a missing playurl also fails the check below.
        playUrl = (videoArray.getJSONObject(0).optString("playurl"));
        securePlayUrl = (videoArray.getJSONObject(0).optString("secureplayurl"));
        if (videoArray.getJSONObject(0).has("pcmtoken")){
            pcmToken = (videoArray.getJSONObject(0).optString("pcmtoken"));
        } else {
            // An empty token makes startPlayback play the URL directly instead of through the DRM
            // server.
            pcmToken = "";
        }

        if (TextUtils.isEmpty(playUrl)) {
            throw new DWLiveException(ErrorCode.GET_PLAY_URL_FAILED, "获取播放地址失败");
        }
    }

    //解析回答的消息
    private void parseAnswers(JSONArray answers) throws JSONException {
        for (int i = 0; i < answers.length(); i++) {
            // Private answers (isPrivate 1) are skipped, as are answers whose encryptId matches no
            // parsed question.
            int isPrivate = answers.getJSONObject(i).getInt("isPrivate");
            if (isPrivate != 1) {
                String encryptId = answers.getJSONObject(i).getString("encryptId");
                if (questionMsgs.get(encryptId) != null) {
                    questionMsgs.get(encryptId).setAnswerMsg(answers.getJSONObject(i));
                }
            }
        }
    }

    // 将播放进度之前的翻页、画线和动画数据分发给handler
    // Runs on the progress timer's thread, so one pass ends before the next tick's begins.
    private synchronized void dispatchDrawEvents(final long time) {
        // The runnable runs inline on the calling thread; it is not posted, so the whole pass
        // happens inside this synchronized method.
        new Runnable() {
            @Override
            public void run() {
                // 进度回退时复位画线信息
                if (previousPosition > time) {
                    // After a backward seek, for example from 30 back to 10, the canvases are
                    // cleared and every item up to 10 is dispatched again from the start.
                    resetDrawInfo();
                    Log.i("DWLiveFlexibleReplay", "previousPosition > time, reset draw info");
                }
                Iterator<ReplayDrawInterface> iterator = pendingReplayItems.iterator();
                while (iterator.hasNext()) {
                    ReplayDrawInterface item = iterator.next();
                    // pendingReplayItems is sorted, so the first future item ends the pass. Each
                    // dispatched item is removed, so it is sent only once until the next reset.
                    if (item.getTime() > time) {
                        break;
                    }
                    if (item instanceof ReplayPageChange) {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = item;
                        handler.sendMessage(msg);
                    } else if (item instanceof ReplayDrawData) {
                        Message msg = new Message();
                        msg.what = 11;
                        msg.obj = item;
                        handler.sendMessage(msg);
                    } else if (item instanceof ReplayPageAnimation) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = item;
                        handler.sendMessage(msg);
                    }
                    iterator.remove();
                }
                Message msg = new Message();
                msg.what = 12;
                handler.sendMessage(msg);
                // Stored in seconds, the same unit as time, for the next backward-seek check.
                previousPosition = time;
            }
        }.run();
    }

    //解析画线记录
    private void parseDrawData(JSONArray draws) throws JSONException {
        // Each drawing record becomes a timeline item; its JSON payload is parsed again later in
        // the handler.
        for (int i = 0; i < draws.length(); i++) {
            JSONObject object = draws.getJSONObject(i);
            replayItems.add(new ReplayDrawData(object));
        }
    }

    private int getDrmPort() {
        // Valid only after startDrmServer has created the server; startPlayback calls this only
        // when a pcmtoken is present.
        return drmServer.getPort();
    }

}
