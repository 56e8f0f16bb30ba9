/*
 * Runs one live-streaming publisher session: it logs in over HTTP, turns the room's RTMP nodes
 * into speed-tested candidates, creates a live record, pushes camera or screen media through
 * PushClient, and keeps a socket.io channel for chat and control events. Login runs loginForView,
 * postGetInfo, an optional curlWithNGB pass per node, prepareRtmpNodeSpeed and testRtmpNodeSpeed,
 * which sets mRecommendIndex. Pushing runs prepare, start, getLiveId and pushStream; the
 * connection listener then sends the start-live notification and starts the heartbeat. Static
 * fields hold login data across singleton resets, while flags such as isConnected, isOpened,
 * isReconnect and mCloseAction steer three timers and reconnect(). login must finish before
 * prepare or start, because both read mLiveMessage.
 */
package com.bokecc.sdk.mobile.push.core;

import okhttp3.Request;
import okhttp3.OkHttpClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.TextureView;

import com.bokecc.sdk.mobile.push.DWPushEngine;
import com.bokecc.sdk.mobile.push.client.PushClient;
import com.bokecc.sdk.mobile.push.client.ScreenRecorder;
import com.bokecc.sdk.mobile.push.filter.audio.VolumeFilter;
import com.bokecc.sdk.mobile.push.filter.video.BeautyFilter;
import com.bokecc.sdk.mobile.push.chat.exception.ChatMsgIllegalException;
import com.bokecc.sdk.mobile.push.chat.listener.OnChatMsgListener;
import com.bokecc.sdk.mobile.push.chat.listener.OnChatRoomListener;
import com.bokecc.sdk.mobile.push.chat.listener.OnCustomMsgListener;
import com.bokecc.sdk.mobile.push.chat.model.ChatPrivate;
import com.bokecc.sdk.mobile.push.chat.model.ChatPublic;
import com.bokecc.sdk.mobile.push.core.listener.DWConnectionListener;
import com.bokecc.sdk.mobile.push.core.listener.DWOnPushStatusListener;
import com.bokecc.sdk.mobile.push.core.listener.OnHostModeListener;
import com.bokecc.sdk.mobile.push.core.listener.OnKickOutListener;
import com.bokecc.sdk.mobile.push.core.listener.OnLoginStatusListener;
import com.bokecc.sdk.mobile.push.network.HttpCallback;
import com.bokecc.sdk.mobile.push.network.HttpClient;
import com.bokecc.sdk.mobile.push.network.HttpRequest;
import com.bokecc.sdk.mobile.push.network.NetworkUtil;
import com.bokecc.sdk.mobile.push.socket.SocketManager;
import com.bokecc.sdk.mobile.push.entity.LiveCurrentInfo;
import com.bokecc.sdk.mobile.push.entity.LiveMessage;
import com.bokecc.sdk.mobile.push.entity.PushLiveInfo;
import com.bokecc.sdk.mobile.push.entity.RoomInfo;
import com.bokecc.sdk.mobile.push.entity.RtmpNode;
import com.bokecc.sdk.mobile.push.entity.SpeedRtmpNode;
import com.bokecc.sdk.mobile.push.exception.DWPushException;
import com.bokecc.sdk.mobile.push.exception.DWResponseException;
import com.bokecc.sdk.mobile.push.logging.ELog;
import com.bokecc.sdk.mobile.push.tools.CommonParams;
import com.bokecc.sdk.mobile.push.tools.DeviceUtil;
import com.bokecc.sdk.mobile.push.tools.DWRtmpNodeTool;
import com.bokecc.sdk.mobile.push.tools.LogUtil;
import com.bokecc.sdk.mobile.push.tools.ResponseParser;
import com.bokecc.sdk.mobile.push.view.DWTextureView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily built singleton. stopAndRelease clears the instance, so the next getInstance after a stop
 * builds a new PushClient and executor, while the static login data carries over.
 */
public class DWPushSession extends BasePushSession {


    private static final String TAG = DWPushSession.class.getSimpleName();
    /**
     * Static, so they outlive the instance reset in stopAndRelease. login sets mUserId, mUserName
     * and mRoomId; a successful loginForView sets mFromUserId and mFromUserName from the server's
     * publisher record; release clears all of them except mUserName.
     */
    private static String mFromUserName, mFromUserId, mUserId, mUserName, mRoomId;
    /**
     * Opcodes for the switch in doInThread; each selects one change to the BeautyFilter made on
     * the executor thread.
     */
    private static final int FILTER_OPEN_BEAUTY = 0x000;
    private static final int FILTER_BEAUTY_OPTION = 0x001;
    private static final int FILTER_CLOSE_BEAUTY = 0x002;
    private static final int FILTER_ADD_ICON = 0x003;
    private static final int FILTER_REMOVE_ICON = 0x004;
    /**
     * Rebuilt on every getAllRtmpNodes call rather than kept in sync with the node lists.
     */
    private static ArrayList<SpeedRtmpNode> mAllRtmpNodes;

    public static final int REQUEST_CODE = 0x2b03;
    /**
     * Values for mCloseAction. Both EXIT and NO_HEART_BEAT stop the open watchdog and the push
     * timeout timer from reconnecting; NO_ACTION makes onCloseConnectionResult return without
     * notifying the listener.
     */
    public static final int RTMP_CLOSE_NO_HEART_BEAT_ACTION = 0x001;  //心跳无响应停止
    private static final int RTMP_CLOSE_NO_ACTION = -1; //无特殊要求
    private static final int RTMP_CLOSE_EXIT_ACTION = 0X000; //主动停止推流
    /**
     * Delay of the open watchdog, period of the push timeout timer, and the step added to the
     * offline counters each tick. Login fails after 10000/5000 = 2 offline ticks; pushing fails
     * after 300000/5000 = 60 ticks.
     */
    private static final long RTMP_SINGLE_TIME_OUT = 5000;  // 单次检测限制
    private static final long RTMP_PUSHING_RECONNECT_TIME_OUT = 300000; //连接后断网超限时间
    private static final long RTMP_LOGIN_RECONNECT_TIME_OUT = 10000;   // 最开始连接超限时间
    /**
     * Limit on mStopPushTime. It grows by HEART_BEAT_INTERVAL_TIME per heartbeat while stopped, so
     * 300000/3000 = 100 heartbeats end the live; onResume also refuses to resume once the limit is
     * reached.
     */
    private static final long RTMP_STOP_PUSH_TIME_OUT = 300000; // 停止推流超限时间
    private static final long HEART_BEAT_INTERVAL_TIME = 3000;
    /**
     * Selects which offline counter startTimingForPush adds to and which limit it checks:
     * mLoginTimeout against 10000 ms, or mPusingTimeout against 300000 ms.
     */
    private static final int TIMING_TYPE_LOGIN = 1;
    private static final int TIMING_TYPE_PUSHING = 2;
    /**
     * Time of the last emitted room_user_count request, used by getRoomUserCount to throttle calls
     * to one per 5000 ms.
     */
    private long mPreTime = 0;
    /**
     * Index into the primary-then-spare node order. testRtmpNodeSpeed sets it and getLiveId reads
     * it; it stays 0 if no node is recommended.
     */
    private int mRecommendIndex = 0;  // 推荐节点序号
    private int mTimingType = TIMING_TYPE_LOGIN;  //  1:登录检测;2：推流检测
    private DWPushConfig mPushConfig;
    private PushClient mClient;
    /**
     * isPrepareFlag records that prepare ran at all, while isPrepared records that
     * PushClient.prepare succeeded. start uses the pair to avoid preparing twice and to fail fast
     * after a failed prepare.
     */
    private boolean isPrepared = false;  // 准备就绪标示
    private boolean isPrepareFlag = false;   // 准备标示
    /**
     * isOpened is reset by pushStream and set by any open result; the open watchdog reads it to
     * tell whether this attempt got an answer.
     */
    private boolean isOpened = false; // 建立侦听标示
    private boolean isConnected = false; // 连接标示
    /**
     * Guards reconnect() so that overlapping triggers from the listener and both timers restart
     * the push only once; the next open result clears it.
     */
    private boolean isReconnect = false;  // 重连标示
    /**
     * Volatile because it is written from HTTP callback, timer and main threads. The timeout path
     * checks it so onFailed for a connection timeout fires once per start.
     */
    private volatile boolean isFailed = false; // 失败标示
    private boolean isPause = false; // 暂停
    /**
     * Set by onResume so that the next successful open moves mTimingType to pushing even if it
     * already was.
     */
    private boolean isRestore = false;
    private LiveCurrentInfo info = new LiveCurrentInfo(); //当前推流质量机状态信息
    /**
     * Accumulated offline time in ms. mPusingTimeout goes back to 0 on each successful open; in
     * the shown code, mLoginTimeout is only ever added to.
     */
    private long mLoginTimeout = 0, mPusingTimeout = 0;  // 网络连接超时检查
    /**
     * Milliseconds spent with isStopPushNoExit true, counted by the heartbeat and reset by the
     * first heartbeat after streaming resumes.
     */
    private long mStopPushTime = 0;
    /**
     * Intent behind the next RTMP close. stop sets EXIT, failed start notifications set
     * NO_HEART_BEAT, and onDestory resets it to NO_ACTION.
     */
    private int mCloseAction = RTMP_CLOSE_NO_ACTION; // 关闭时期行为
    /**
     * Default effect values. prepare reads them to build filters, and stop and onDestory restore
     * them to 1, 8, 2 and 3.
     */
    private int mVolume = 1;  //原始音量
    private boolean isBeauty = true;//是否开启美颜
    private int mSkinSmooth = 8; //美颜效果;
    private int mWhitening = 2; //美白效果
    private int mPink = 3; //红润效果
    private boolean isWaterMask = false;// 是否开启浮水印
    private DWTextureView mTextureView;
    /**
     * Last surface reported by the texture listener, with its size; onResume restarts preview with
     * these after onPause stopped it.
     */
    private SurfaceTexture mTexture;
    private int textureWidth;
    private int textureHeight;
    private Context mContext;
    private DWConnectionListener mConnectionListener;
    /**
     * mPushTimeoutTimer polls while offline, mRtmpOpenTimer is the one-shot open watchdog, and
     * mNetTimer reports buffer status. Each is cancelled and nulled when it is no longer needed,
     * so a null field means none is armed.
     */
    private Timer mPushTimeoutTimer, mRtmpOpenTimer, mNetTimer;
    /**
     * Speed-test node lists. They are created empty by a successful loginForView, filled by
     * prepareRtmpNodeSpeed, and shared with DWRtmpNodeTool.
     */
    private static ArrayList<SpeedRtmpNode> mSpeedRtmpNodes, mSpareRtmpNodes;
    private RtmpNode mRtmpNode;
    private String mLiveId; // 直播id
    private DWOnPushStatusListener mOnPushStatusListener;
    private Bitmap mPic;
    private Rect mRect;
    private static LiveMessage mLiveMessage;
    /**
     * True after a write error or a close without exit. While it is true the heartbeat counts
     * stopped time toward RTMP_STOP_PUSH_TIME_OUT; a successful open clears it.
     */
    private boolean isStopPushNoExit;
    private static DWPushSession instance = null;
    private SocketManager mSocketManager;
    private io.socket.client.Socket mSocket;
    private Handler mMainHandler;
    private OnChatMsgListener mOnChatMsgListener;
    private OnChatRoomListener mOnChatRoomListener;
    private OnCustomMsgListener mCustomMsgListener;
    private OnKickOutListener kickOutListener;
    /**
     * Display names of private-chat recipients keyed by user id. They are filled in on self-echoed
     * private messages. start replaces the map with a fresh one.
     */
    private ConcurrentHashMap<String, String> mToUserNames = new ConcurrentHashMap<String, String>();
    private Timer heartBeatTimer;
    private TimerTask heartBeatTimerTask;
    /**
     * True once the server accepted the start-live or publish request. The open callback checks it
     * so only the first successful open of a live sends the notification.
     */
    private boolean hasSendStartNotification;
    private OnHostModeListener onHostModeListener;
    private boolean isMainSpeaker;
    /**
     * Queue of node URLs that still await HTTPDNS resolution; curlWithNGB drains it one head entry
     * per request.
     */
    private ArrayList<String> mCurlRtmps = new ArrayList<>();
    /**
     * In-flight create-live or start-live request. While it is non-null, start returns at once,
     * which prevents a second live record; each callback and onDestory clear it.
     */
    private volatile okhttp3.Call call;
    /**
     * True when at least one node was replaced by HTTPDNS results during this login; it is copied
     * into every speed-test node.
     */
    private boolean mUseNGB = false;
    private boolean isPushScreen;
    private RecordState recordState = RecordState.IDLE;
    /**
     * Lock and dedicated timer for volume changes, so that they are applied off the caller thread
     * in the order they were requested.
     */
    private final Object mVolumeSyncObj = new Object();
    private Timer mVolumeTimer = new Timer();

    /**
     * A single thread, so filter changes from doInThread run one at a time and in submission
     * order. stopAndRelease shuts it down, and doInThread then drops requests.
     */
    private ExecutorService executors;   //创建了一个线程池

    /**
     * 构造私有，单一实例
     */
    private DWPushSession() {
        // The engine context must exist here; getInstance checks for the engine before calling
        // this constructor.
        executors = Executors.newSingleThreadExecutor();
        mContext = DWPushEngine.getInstance().getContext();
        mMainHandler = new Handler(Looper.getMainLooper());
        // 生成推流客户端对象
        mClient = new PushClient();
    }

    /**
     * 获取实例
     *
     * @return DWPushSession实例
     */
    public static DWPushSession getInstance() {
        // Throws error code 1 when the engine was not initialized. Otherwise the session is
        // created lazily under the class lock, with a second null check so that concurrent first
        // calls build one session.
        if (DWPushEngine.getInstance() == null) {
            throw new DWPushException(1, "\u6ca1\u6709\u8c03\u7528DWPushEngine.init()");
        }
        if (instance == null) {
            synchronized (DWPushSession.class) {
                if (instance == null) {
                    instance = new DWPushSession();
                }
            }
        }
        return instance;
    }

    /**
     * If the view's surface already exists, preview starts now, because the listener below only
     * learns of surfaces that become available later. A failed start reports onFailed but keeps
     * going.
     */
    private void initSurfaceTextureListener() {
        if (mTextureView != null) {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            if (texture != null) {
                int height = mTextureView.getResizedHeight();
                int width = mTextureView.getResizedWidth();
                if (null != mClient) {
                    boolean result = mClient.startPreview(texture, width, height);
                    if (!result && mOnPushStatusListener != null) {
                        mOnPushStatusListener.onFailed("\u9884\u89c8\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u76f8\u673a\u6743\u9650\uff01\uff01\uff01");
                    }
                }
            }
            // Keeps mTexture and its size current for onResume. Returning true from the destroyed
            // callback lets the TextureView release the surface after preview stops.
            mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    mTexture = surface;
                    textureWidth = width;
                    textureHeight = height;
                    if (null != mClient) {
                        boolean result = mClient.startPreview(mTexture, width, height);
                        if (!result && mOnPushStatusListener != null) {
                            mOnPushStatusListener.onFailed("\u9884\u89c8\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u76f8\u673a\u6743\u9650\uff01\uff01\uff01");
                        }
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    //该方法当surfaceTexture尺寸发生改变时调用。
                    mTexture = surface;
                    textureWidth = width;
                    textureHeight = height;
                    if (mClient != null) {
                        mClient.updatePreviewSize(width, height);
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    mTexture = null;
                    if (null != mClient) {
                        mClient.stopPreview();
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    /**
     * Builds the single listener that prepare hands to PushClient. Its open, write-error and close
     * callbacks drive the connected flags, the reconnects and the start notification.
     */
    private void initConnectListener() {
        mConnectionListener = new DWConnectionListener() {
            @Override
            public void onOpenConnectionResult(int result) {
                // Any open result, success or not, means the handshake answered. The open watchdog
                // and the offline timer are cancelled because both would otherwise call
                // reconnect().
                isOpened = true;  // 已经侦听rtmp
                isReconnect = false; //完成重连之后取消重连标示
                if (mPushTimeoutTimer != null) {
                    mPushTimeoutTimer.cancel();
                    mPushTimeoutTimer = null;
                }

                if (mRtmpOpenTimer != null) {
                    mRtmpOpenTimer.cancel();
                    mRtmpOpenTimer = null;
                }
                // 0 means the RTMP connection is up. Any other result retries at once when the
                // network is available, or else starts the offline timer with the current timing
                // type.
                if (result == 0) {
                    isConnected = true;  // 网络连通
                    mPusingTimeout = 0;// 重置推流时间限制时间
                    isStopPushNoExit = false;
                    //发送开始直播通知
                    if (!hasSendStartNotification) {
                        if (isOpenHostMode()) {
                            getPushLiveId();
                        } else {
                            startLive();
                        }
                    }
                    // 如果在登陆状态下连接上rtmp流，修改标识为推流状态
                    if (mTimingType == TIMING_TYPE_LOGIN || isRestore) {
                        isRestore = false;
                        mTimingType = TIMING_TYPE_PUSHING;
                    }
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onSuccessed();
                    }
                } else {
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        reconnect();
                    } else {
                        if (mOnPushStatusListener != null) {
                            mOnPushStatusListener.onDisconnected(); // 连接成功后中断
                        }
                        startTimingForPush(mTimingType);
                    }
                }
            }

            @Override
            public void onWriteError(int result) {
                // 只处理错误码9：连接已断开
                if (result == 9) {
                    // onDisconnected fires only on the first error after a good connection,
                    // because isConnected goes false right after it.
                    if (mOnPushStatusListener != null && isConnected) {
                        mOnPushStatusListener.onDisconnected(); // 连接成功后中断
                    }
                    isConnected = false;
                    if (null != mClient) {
                        mClient.stopPushing();
                    }
                    //如果网络未恢复，启用超时机制
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        LogUtil.i(TAG, "onWirteError - reconnect");
                        reconnect();
                    } else {
                        LogUtil.i(TAG, "onWirteError - startTimeing");
                        startTimingForPush(mTimingType);
                    }
                    ELog.i(TAG, "onWriteError isStopPushNoExit");
                    // Lets the heartbeat start counting stopped time toward ending the live.
                    isStopPushNoExit = true;
                }

            }

            @Override
            public void onCloseConnectionResult(int result) {
                // Every close marks the stream stopped. The listener hears about it only when a
                // stop action was set (EXIT from stop, NO_HEART_BEAT from a failed start
                // notification), and that action is passed to onClosed.
                isStopPushNoExit = true;
                isConnected = false;
                if (mCloseAction == RTMP_CLOSE_NO_ACTION) {
                    return;
                }

                if (mOnPushStatusListener != null) {
                    mOnPushStatusListener.onClosed(mCloseAction);
                }



            }
        };
    }

    /**
     * Throws code 2 if any argument is empty. The listener's successed runs only after the whole
     * chain (publisher login, info check, optional HTTPDNS and node speed test) completes.
     */
    public void login(final String userId, final String liveId, final String name,
                      final String passwd, final OnLoginStatusListener listener) throws DWPushException {

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(liveId)
                || TextUtils.isEmpty(name) || TextUtils.isEmpty(passwd)) {
            throw new DWPushException(2, "\u53c2\u6570\u6709\u7a7a\u503c");
        }
        mUserId = userId;
        mUserName = name;
        mRoomId = liveId;

        loginForView(name, passwd, listener);

    }

    public void stop() {
        // Setting EXIT first makes both reconnect timers stand down before the client is stopped
        // in stopAndRelease.
        mCloseAction = RTMP_CLOSE_EXIT_ACTION; // 设置为主动停止推流
        mVolume = 1;   //设置为恢复成原来音量
        mSkinSmooth = 8; //恢复成默认
        mWhitening = 2;
        mPink = 3;
        if (null != mRtmpOpenTimer) {
            mRtmpOpenTimer.cancel();  // 关闭RTMP监听
            mRtmpOpenTimer = null;
        }
        stopAndRelease();  //停止并释放内存
    }

    /**
     * Ends the pipeline and server-side live. It is also called when start-live or publish fails.
     * Clearing instance makes the next getInstance build a new session, and removing main-handler
     * messages discards any reconnect still queued.
     */
    private void stopAndRelease() {
        executors.shutdown();
        if (null != mClient) {
            mClient.stopPushing();  // 停止推流
        }
        if (null != mNetTimer) {
            mNetTimer.cancel();
            mNetTimer = null;
        }
        // Skipped in host mode; otherwise a fire-and-forget live/stop request with mLiveId.
        sendStopNotification();//通知服务器停止直播
        stopHeartBeatTimer();
        mMainHandler.removeCallbacksAndMessages(null);
        hasSendStartNotification = false;
        instance = null;
    }

    /**
     * 准备，必须要在start之前调用
     *
     * @return 准备状态
     */
    public boolean prepare(DWPushConfig config) {
        //初始化socket
        mSocketManager = SocketManager.getInstance();
        // Needs a completed login, because mLiveMessage supplies the socket host and session id.
        // The socket is connected and its login handlers installed before the push client is
        // prepared, so chat is set up even when client prepare fails.
        String completePushUrl = getCompletePushUrl(mLiveMessage);
        mSocket = mSocketManager.connect(completePushUrl, false);
        loginForPush();
        // Marks that prepare ran, whatever the outcome, so that start does not call it again;
        // isPrepared becomes true only if PushClient.prepare succeeds below.
        isPrepareFlag = true;
        isPrepared = false;
        mPushConfig = config;
        if (mTextureView != null) {
            // Passes true only when config.orientation is 1.
            mTextureView.setOrientation(config.orientation == 1);
        }

        // 初始化推流客户端
        if (mClient.prepare(mPushConfig)) {
            isPrepared = true;
            // One filter carries both beauty and watermark. When neither is on, null is set, so no
            // filter is installed. Skin smoothing is applied only where DeviceUtil reports
            // support.
            BeautyFilter filter = null;
            if (isBeauty) {
                filter = new BeautyFilter();
                filter.enable();
                //硬件支持时才设置磨皮
                if (DeviceUtil.isSupportSkinSmooth()) {
                    filter.setSkinSmooth(mSkinSmooth);
                }
                filter.setPink(mPink);
                filter.setWhitening(mWhitening);
            }
            if (isWaterMask) {
                if (filter == null) {
                    filter = new BeautyFilter();
                }
                filter.enableWatermark();
                filter.setWatermark(mPic, mRect);
            }
            mClient.setBeautyFilter(filter);

            //添加调音滤镜
            VolumeFilter volumeFilter = new VolumeFilter();
            // The current mVolume (default 1) is applied through a fresh VolumeFilter on each
            // prepare.
            volumeFilter.setVolume(mVolume);
            mClient.setVolumeFilter(volumeFilter);
            // Both listeners are installed only after a successful client prepare, so a failed
            // prepare leaves preview and connection callbacks unset.
            initSurfaceTextureListener();

            initConnectListener();
            mClient.setConnectionListener(mConnectionListener);

        }
        return isPrepared;
    }

    /***
     * 开始推流，未准备时先调用prepare
     *
     * @param config 推流配置类
     * @param listener  推流状态
     */
    public void start(DWPushConfig config, DWOnPushStatusListener listener) {
        // Returns silently while a create-live or start-live request is in flight.
        if (call != null) return;
        // If prepare already ran, its stored result decides. Otherwise prepare runs now with this
        // config. Failure is reported as onFailed and start stops there.
        if (isPrepareFlag) {
            if (!isPrepared && listener != null) {
                listener.onFailed("\u914d\u7f6e\u63a8\u6d41\u4fe1\u606f\u5931\u8d251");
                return;
            }

        } else if (!prepare(config) && listener != null) {
            listener.onFailed("\u914d\u7f6e\u63a8\u6d41\u4fe1\u606f\u5931\u8d252");  // 预先配置
            return;
        }
        // Fresh recipient-name map, listener and failure flag for this run; getLiveId then creates
        // the live record, and its success calls pushStream.
        mToUserNames = new ConcurrentHashMap<String, String>();
        mOnPushStatusListener = listener;
        isFailed = false;
        getLiveId();  // 请求LiveId

    }

    /**
     * Restores camera pushing after onPause. A screen push is left alone, and nothing happens
     * unless onPause actually paused.
     */
    public void onResume() {
        if (isPushScreen) {
            return;
        }
        ELog.i(TAG, "onResume");
        if (isPause) {
            if (null == mClient) {
                throw new NullPointerException("DWClient is null");
            }
            // 超过设置超限时间之后，不在执行推流操作
            if (mStopPushTime >= RTMP_STOP_PUSH_TIME_OUT) {
                ELog.e(TAG, " long time no push stream, resumed push failed 1 ");
                if (mOnPushStatusListener != null) {
                    mOnPushStatusListener.onFailed("\u957f\u65f6\u95f4\u6ca1\u6709\u63a8\u6d41");
                }
            } else {

                if (!isPrepared) {
                    ELog.e(TAG, " resumed push failed");
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onFailed("\u63a8\u6d41\u914d\u7f6e\u5931\u8d25!!!");
                    }
                    return;
                }
                // Makes the next successful open switch the timing type to pushing.
                isRestore = true;
                // Preview restarts only when the texture listener recorded a surface; pushing
                // resumes either way.
                if (null != mTexture) {
                    boolean result = mClient.startPreview(mTexture, textureWidth, textureHeight);
                    if (!result && mOnPushStatusListener != null) {
                        mOnPushStatusListener.onFailed("\u9884\u89c8\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u76f8\u673a\u6743\u9650\uff01\uff01\uff01");
                    }
                }
                //恢复推流
                pushStream();
                //获取socket连接地址
                String completePushUrl = getCompletePushUrl(mLiveMessage);
                //连接socket
                mSocket = mSocketManager.connect(completePushUrl, false);
                // onPause released the socket manager, so the socket is reconnected and the event
                // handlers are registered again on its next login.
                loginForPush();
            }
            // Cleared after either branch, so a failed resume is not retried on the next onResume.
            isPause = false;
        }
    }

    /**
     * Each record call posts mLiveId to a record endpoint and reports on the main thread. They
     * need a live created by getLiveId.
     */
    public void pauseRecord(RecordCallBack back) {
        pauseRemoteRecord(back);
    }

    public void resumeRecord(RecordCallBack back) {
        resumeRemoteRecord(back);
    }

    public void startRecord(RecordCallBack back) {
        startRemoteRecord(back);
    }

    public void stopRecord(RecordCallBack back) {
        stopRemoteRecord(back);
    }

    /**
     * Skipped after stop(), which has already released the pipeline. Otherwise pushing, preview
     * and the socket stop, and isPause lets onResume rebuild them.
     */
    public void onPause() {
        if (isPushScreen) {
            return;
        }
        ELog.i(TAG, "onPause");
        if (mCloseAction != RTMP_CLOSE_EXIT_ACTION) {
            if (null != mClient) {
                mClient.stopPushing();
                mClient.stopPreview();
            }
            if (null != mSocketManager) {
                mSocketManager.release();
            }
            isPause = true;
        }
    }

    /**
     * Full teardown. stop() ends the live first; then flags, effect values, mCloseAction and
     * mTimingType go back to their initial values so a new session starts from login-style timing.
     */
    public void onDestory() {
        ELog.i(TAG, "onDestory");
        stop(); // 关闭推流行为
        if (null != mSocketManager) {
            mSocketManager.release();
            mSocketManager = null;
        }
        //恢复默认值
        isPushScreen = false;
        isConnected = false;
        isPause = false; // 暂停恢复
        isPrepared = false;
        isPrepareFlag = false;
        isStopPushNoExit = false;
        mVolume = 1;
        mSkinSmooth = 8; //恢复成默认
        mWhitening = 2;
        mPink = 3;
        if (null != mClient) {
            mClient.destroy();  //释放推流资源
        }
        // Cancelling the volume timer discards any queued volume task.
        mVolumeTimer.cancel();
        //清除记录和标示
        mCloseAction = RTMP_CLOSE_NO_ACTION; // 重置
        mTimingType = TIMING_TYPE_LOGIN;   // 重置
        mOnChatMsgListener = null;
        if (mToUserNames != null) {
            mToUserNames.clear();
        }
        // Cancels a create-live or start-live request that was already executed, and clears the
        // field so that a later start is not blocked by it.
        if (call != null) {
            if (call.isExecuted()) {
                call.cancel();
            }
            call = null;
        }
    }

    /**
     * setVolume clamps the value, then the apply runs on the volume timer thread with no delay.
     * The lock keeps set-and-schedule pairs in order. Each task reads mVolume when it runs, so
     * rapid calls settle on the latest value.
     */
    public void updateVolume(int volume) {
        synchronized (mVolumeSyncObj) {
            setVolume(volume);
            mVolumeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mClient.getVolumeFilter().setVolume(mVolume);
                    mClient.applyVolume();
                }
            }, 0);
        }
    }

    /**
     * Clears the static login data, mUserName excepted. A later prepare or start needs a new
     * login, because both dereference mLiveMessage.
     */
    public void release() {
        mLiveMessage = null;
        mUserId = null;
        mRoomId = null;
        mFromUserName = null;
        mFromUserId = null;
        mSpeedRtmpNodes = null;
    }

    /**
     * 请求直播间ID
     */
    private void getLiveId() {
        // 设置RTMP

        ArrayList<RtmpNode> rtmpNodes = new ArrayList<>(mLiveMessage.getRtmpNodes());
        // Primary nodes, then spare nodes: the same order prepareRtmpNodeSpeed uses when it
        // numbers them. For example, 3 primary and 2 spare nodes give indexes 0–2 and 3–4, which
        // both mRecommendIndex and rtmpNodeIndex refer to.
        if (mLiveMessage.getSpareNode() != null) {
            rtmpNodes.addAll(rtmpNodes.size(), mLiveMessage.getSpareNode());
        }
        // 如果用户设置节点索引
        if (mPushConfig != null && mPushConfig.isSettingIndex) {
            // An out-of-range user index falls back to 0 and is written back into the config, so
            // later calls see the corrected value.
            if (mPushConfig.rtmpNodeIndex < 0 || mPushConfig.rtmpNodeIndex >= rtmpNodes.size()) {
                mPushConfig.rtmpNodeIndex = 0;
            }
            mRtmpNode = rtmpNodes.get(mPushConfig.rtmpNodeIndex);
        } else {
            mRtmpNode = rtmpNodes.get(mRecommendIndex);
        }
        // The create request carries identity, node id, device and encoder fields from
        // buildParams. call is kept so that start blocks while it is pending.
        Map<String, String> params = new HashMap<String, String>();
        buildParams(params);
        HttpRequest request = new HttpRequest.HttpRequestBuilder().url("https://stream-api.example/api/live/create")
                .params(params).build();
        call = HttpClient.execute(mContext, request, new HttpCallback() {
            @Override
            public void onError(int errorCode, final String errorMsg) {
                // Clearing call on both outcomes lets a later start run again.
                call = null;
                LogUtil.e(TAG, errorCode + "-" + errorMsg);
                if (mOnPushStatusListener != null) {
                    mOnPushStatusListener.onFailed(errorMsg);
                }

            }

            @Override
            public void onSuccess(String response) {
                call = null;
                try {
                    // 响应中含有推流token，不写入日志
                    ELog.i(TAG, "getLiveId success");
                    mLiveId = ResponseParser.parseLiveId(response);
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onConfigMessage(mLiveId);
                    }
                    // Nodes expanded by curlWithNGB are typed "ws" and are pushed to with their
                    // URL as it is. Other nodes get "<url>?token=<token>&liveid=<liveId>".
                    if (mRtmpNode.getHttpDNSType() != null && mRtmpNode.getHttpDNSType().equals("ws")) {
                        mPushConfig.rtmpPath = mRtmpNode.getUrl();
                    } else {
                        mPushConfig.rtmpPath = mRtmpNode.getUrl() + "?token=" + mRtmpNode.getToken() + "&liveid=" + mLiveId;  // 设定rtmp推送流
                    }
                    // Host mode replaces the node's pit id and token with the response's values
                    // and rebuilds the path as "<url>_<pitId>?token=…&liveid=…&hostAddress=…".
                    if (isOpenHostMode()) {
                        PushLiveInfo pushLiveInfo = ResponseParser.parsePushLiveInfo(response);
                        isMainSpeaker = pushLiveInfo.getIsMainSpeaker();
                        mRtmpNode.setPitId(String.valueOf(pushLiveInfo.getPitId()));
                        mRtmpNode.setToken(pushLiveInfo.getToken());
                        mPushConfig.rtmpPath = mRtmpNode.getUrl() + "_" + mRtmpNode.getPitId()
                                + "?token=" + mRtmpNode.getToken() + "&liveid=" + mLiveId + "&hostAddress=" + pushLiveInfo.getHostAddress();
                        if (onHostModeListener != null) {
                            if (pushLiveInfo.getIsMainSpeaker()) {
                                onHostModeListener.setMainSpeaker(true);
                            }
                            if (pushLiveInfo.getStatus() == 1) {
                                onHostModeListener.publishStream();
                            }
                        }
                    }
                    // Starts pushing to the chosen path. Clearing the flag makes the next
                    // successful open send the start notification.
                    pushStream();
                    hasSendStartNotification = false;
                } catch (DWResponseException e) {
                    LogUtil.e(TAG, e.getCode() + "-" + e.getMessage());
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onFailed(e.getMessage());
                    }
                } catch (JSONException e) {
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onFailed("\u6570\u636e\u89e3\u6790\u51fa\u9519[" + e.getMessage() + "]");
                    }
                }
            }
        });
    }


    /**
     * Publisher login request. On success it parses the room data, resets the node lists, stores
     * the server's publisher id and name, and continues with postGetInfo. Network errors reach the
     * listener on the main thread as code 3; parse errors are reported as code 4 on the HTTP
     * callback thread.
     */
    private void loginForView(final String name, final String passwd, final OnLoginStatusListener listener) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", mUserId);
        params.put("roomid", mRoomId);
        params.put("role", "0"); // 推流权限
        params.put("name", name);
        params.put("passwd", passwd);
        CommonParams.addCommonParams(params);

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url("https://room-api.example/api/view/login/publisher")
                .params(params)
                .build();

        HttpClient.execute(DWPushEngine.getInstance().getContext(), request, new HttpCallback() {

            @Override
            public void onError(int errorCode, final String errorMsg) {
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.failed(new DWPushException(3, errorMsg));
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                // Reset on each login so that HTTPDNS state from an earlier login does not leak
                // into the new speed test.
                mUseNGB = false;
                try {
                    mLiveMessage = ResponseParser.parseLiveMessage(response);
                    mSpeedRtmpNodes = new ArrayList<SpeedRtmpNode>();
                    mSpareRtmpNodes = new ArrayList<SpeedRtmpNode>();

                    // 从登录结果中读取推流者的id和名称
                    mFromUserId = mLiveMessage.getPublisher().getId();
                    mFromUserName = mLiveMessage.getPublisher().getName();
                    postGetInfo(listener);

                } catch (DWResponseException e) {
                    LogUtil.i(TAG, e.getCode() + "-" + e.getMessage());
                    if (listener != null) {
                        listener.failed(new DWPushException(4, e.getMessage()));
                    }
                } catch (JSONException e) {
                    if (listener != null) {
                        listener.failed(new DWPushException(4, e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Second login step. It validates the info response, then queues every primary node with a
     * non-empty HTTPDNS type for resolution, or goes straight to the speed test when none
     * qualifies.
     */
    private void postGetInfo(final OnLoginStatusListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("roomid", mRoomId);
        HttpRequest request = new HttpRequest.HttpRequestBuilder().url("http://room-api.example/api/view/info")
                .params(params).build();

        HttpClient.execute(DWPushEngine.getInstance().getContext(), request,
                new HttpCallback() {
                    @Override
                    public void onError(int errorCode, final String errorMsg) {
                        mMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.failed(new DWPushException(3, errorMsg));
                                }
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            ResponseParser.parseBaseInfo(response);

                            //取出需要HTTPDNS解析的rtmp地址
                            for (RtmpNode rtmpNode : mLiveMessage.getRtmpNodes()) {
                                if (rtmpNode.getHttpDNSType() != null &&
                                        !rtmpNode.getHttpDNSType().isEmpty()) {
                                    mCurlRtmps.add(rtmpNode.getUrl());
                                }
                            }
                            if (mCurlRtmps.size() > 0) {
                                curlWithNGB(listener);
                            } else {
                                prepareRtmpNodeSpeed(listener);
                            }
                        } catch (DWResponseException e) {
                            LogUtil.i(TAG, e.getCode() + "-" + e.getMessage());
                            if (listener != null) {
                                listener.failed(new DWPushException(4, e.getMessage()));
                            }
                        } catch (JSONException e) {
                            if (listener != null) {
                                listener.failed(new DWPushException(4, e.getMessage()));
                            }
                        }
                    }
                });
    }

    /**
     * 通过HTTPDNS逐个解析节点地址，解析完后开始测速
     */
    private void curlWithNGB(final OnLoginStatusListener listener) {
        // Resolves the head of mCurlRtmps with 2-second timeouts, then calls itself for the next
        // entry until the queue is empty, at which point the speed test starts. A failed lookup
        // drops that entry and leaves its node as it was.
        final String rtmpUrl = mCurlRtmps.get(0);
        Request request = new Request.Builder().url("http://sdk.wscdns.com")
                .header("WS_URL", rtmpUrl)
                .header("WS_RETIP_NUM", "2")
                .header("WS_URL_TYPE", "3").build();
        HttpClient.execute(new OkHttpClient.Builder().connectTimeout(2, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS)
                        .writeTimeout(2, TimeUnit.SECONDS).build(),
                request, new HttpCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        mCurlRtmps.remove(0);
                        if (mCurlRtmps.size() == 0) {
                            prepareRtmpNodeSpeed(listener);
                        } else {
                            curlWithNGB(listener);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Each response line becomes a copy of the matching node with that line as
                        // its URL, desc suffixed ".i" and type "ws". For example, two lines for
                        // desc "A" give "A.0" and "A.1", placed where the original node was; other
                        // nodes are kept in order.
                        String urls[] = response.split("\n");
                        ArrayList<RtmpNode> rtmpNodes = new ArrayList<>();
                        for (RtmpNode rtmpNode : mLiveMessage.getRtmpNodes()) {
                            if (rtmpNode.getUrl().equals(rtmpUrl)) {
                                for (int i = 0; i < urls.length; i++) {
                                    RtmpNode node = new RtmpNode();
                                    node.setApp(rtmpNode.getApp());
                                    node.setUrl(urls[i]);
                                    node.setDesc(rtmpNode.getDesc() + "." + i);
                                    node.setHost(rtmpNode.getHost());
                                    node.setIndex(rtmpNode.getIndex());
                                    node.setToken(rtmpNode.getToken());
                                    node.setNodeId(rtmpNode.getNodeId());
                                    node.setHttpDNSType("ws");
                                    rtmpNodes.add(node);
                                }
                                mUseNGB = true;
                            } else {
                                rtmpNodes.add(rtmpNode);
                            }
                        }
                        //保留最新的RTMPNodes
                        mLiveMessage.setRtmpNodes(rtmpNodes);
                        mCurlRtmps.remove(0);
                        if (mCurlRtmps.size() == 0) {
                            prepareRtmpNodeSpeed(listener);
                        } else if (mCurlRtmps.size() > 0) {
                            curlWithNGB(listener);
                        }
                    }
                });
    }

    /**
     * 生成测速节点并开始测速
     */
    private void prepareRtmpNodeSpeed(OnLoginStatusListener listener) {
        // Numbering runs continuously across primary and spare nodes, and matches the order
        // getLiveId builds. Each test path is "<url>_speedtest?token=<token>", and all result
        // fields start cleared.
        int i = 0;

        for (RtmpNode node : mLiveMessage.getRtmpNodes()) {
            SpeedRtmpNode rtmpNode = new SpeedRtmpNode();
            rtmpNode.setIndex(i);
            rtmpNode.setComplete(false);
            rtmpNode.setTimeOut(false);
            rtmpNode.setRecommend(false);
            rtmpNode.setConnectTime(0);
            rtmpNode.setDesc(node.getDesc());
            rtmpNode.setRtmpPath(node.getUrl()
                    + "_speedtest"
                    + "?token=" + node.getToken());
            rtmpNode.setNGBMode(isNGBMode());
            rtmpNode.setSpareNode(false);
            mSpeedRtmpNodes.add(rtmpNode);
            i++;
        }
        // Spare nodes are tested too, but are kept in their own list and flagged as spare.
        if (mLiveMessage.getSpareNode() != null && mLiveMessage.getSpareNode().size() > 0) {
            LogUtil.d(TAG, "\u63a8\u6d41\u5907\u7528\u8282\u70b9\u6570\uff1a" + mLiveMessage.getSpareNode().size());
            for (RtmpNode node : mLiveMessage.getSpareNode()) {
                SpeedRtmpNode rtmpNode = new SpeedRtmpNode();
                rtmpNode.setIndex(i);
                rtmpNode.setComplete(false);
                rtmpNode.setTimeOut(false);
                rtmpNode.setRecommend(false);
                rtmpNode.setConnectTime(0);
                rtmpNode.setDesc(node.getDesc());
                rtmpNode.setRtmpPath(node.getUrl()
                        + "_speedtest"
                        + "?token=" + node.getToken());
                rtmpNode.setNGBMode(isNGBMode());
                rtmpNode.setSpareNode(true);
                mSpareRtmpNodes.add(rtmpNode);
                i++;
            }
        }
        DWRtmpNodeTool.setRtmpNodes(mSpeedRtmpNodes);
        DWRtmpNodeTool.setSpareNodes(mSpareRtmpNodes);
        testRtmpNodeSpeed(listener);
    }

    /**
     * 是否使用经HTTPDNS解析得到的推流节点
     *
     * @return true 使用解析节点
     */
    private boolean isNGBMode() {
        return mUseNGB;
    }

    /**
     * 测试每个节点连接速度
     */
    private void testRtmpNodeSpeed(final OnLoginStatusListener listener) {
        // Takes the index of the first node marked recommended; if none is, mRecommendIndex keeps
        // its previous value. Login success or failure (code 7) is then posted to the main thread.
        DWRtmpNodeTool.testSpeedForRtmpNodes(new DWRtmpNodeTool.OnTestSpeedFinishListener() {
            @Override
            public void onFinish(ArrayList<SpeedRtmpNode> speedNodes) {
                for (SpeedRtmpNode speedRtmpNode : speedNodes) {
                    if (speedRtmpNode.isRecommend()) {
                        mRecommendIndex = speedRtmpNode.getIndex();
                        break;
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.successed();
                        }
                    }
                });

            }

            @Override
            public void onError(String error) {
                // 测速失败则登录失败
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.failed(new DWPushException(7, error));
                        }
                    }
                });
            }
        });
    }

    private void requestScreenRecorder(Activity activity) {
        ScreenRecorder.requestPermission(activity);
    }

    /**
     * Returns ScreenRecorder.handleResult for the given request code, result code and intent.
     */
    private boolean handleRequestResult(int requestCode, int resultCode, Intent data) {
        return ScreenRecorder.handleResult(requestCode, resultCode, data);
    }

    /**
     * isPushScreen makes onPause and onResume leave the screen pipeline running.
     */
    private void startPushScreen(DWPushConfig config) {
        if (null != mClient) {
            isPushScreen = true;
            mClient.prepareScreen(config);
            mClient.prepareScreen(config);
            //屏幕录屏
            mClient.startScreenCapture();
        }
    }

    private void resumePushVideo() {
        if (null != mClient) {
            mClient.resumeCapture();
            mClient.startVideo();
        }
    }

    /**
     * recordState is set on the HTTP callback thread before onResult is posted, so getRecordState
     * can already show the outcome when the callback runs. On failure the state is assumed to
     * still be RECORDING.
     */
    private void pauseRemoteRecord(final RecordCallBack callback) {
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url("http://stream-api.example/api/record/pause")
                .param("liveid", mLiveId).build();
        HttpClient.execute(mContext, request, new HttpCallback() {
            @Override
            public void onError(int errorCode, final String errorMsg) {
                recordState = RecordState.RECORDING;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                recordState = RecordState.PAUSE;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(true, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * On failure the state is taken to still be PAUSE; on success it is RECORDING.
     */
    private void resumeRemoteRecord(final RecordCallBack callback) {
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url("http://stream-api.example/api/record/resume")
                .param("liveid", mLiveId).build();
        HttpClient.execute(mContext, request, new HttpCallback() {
            @Override
            public void onError(int errorCode, final String errorMsg) {
                recordState = RecordState.PAUSE;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                recordState = RecordState.RECORDING;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(true, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * On failure the state is IDLE; on success it is RECORDING.
     */
    private void startRemoteRecord(final RecordCallBack callback) {
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url("http://stream-api.example/api/record/start")
                .param("liveid", mLiveId).build();
        HttpClient.execute(mContext, request, new HttpCallback() {
            @Override
            public void onError(int errorCode, final String errorMsg) {
                recordState = RecordState.IDLE;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                recordState = RecordState.RECORDING;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(true, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * On failure recordState is left unchanged; only success moves it to STOP.
     */
    private void stopRemoteRecord(final RecordCallBack callback) {
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url("http://stream-api.example/api/record/stop")
                .param("liveid", mLiveId).build();
        HttpClient.execute(mContext, request, new HttpCallback() {
            @Override
            public void onError(int errorCode, final String errorMsg) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(false, errorMsg);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                recordState = RecordState.STOP;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(true, null);
                        }
                    }
                });
            }
        });
    }

    /**
     * 切换前后摄像头
     */
    public boolean switchCamera() {
        return mClient.switchCamera();
    }

    public boolean toggleFlashlight() {
        return mClient.toggleFlash();
    }

    /**
     * 获取直播间ID
     *
     * @return 直播间ID
     */
    public String getRoomId() {
        return mRoomId;
    }

    /**
     * 获取直播间信息，未登录时返回空信息
     *
     * @return 直播间信息
     */
    public RoomInfo getRoomInfo() {
        // Before login this returns an empty RoomInfo, which startLive also reads for its record
        // mode.
        if (mLiveMessage != null) {
            return mLiveMessage.getRoomInfo();
        }
        return new RoomInfo();
    }

    /**
     * 返回用户ID
     *
     * @return userid
     */
    public String getUserId() {
        // Returns the publisher id from the server's login response, not the userId passed to
        // login; the two can differ.
        return mFromUserId;
    }

    /**
     * 返回用户名
     *
     * @return 用户名
     */
    public String getUserName() {
        // Returns the name passed to login.
        return mUserName;
    }

    /**
     * 返回录制状态
     */
    public RecordState getRecordState() {
        return recordState;
    }


    /**
     * 获取最大码率
     */
    public int getMaxBitrate() {
        // These room getters throw before login, because all of them read mLiveMessage.
        if (mLiveMessage == null) {
            throw new NullPointerException("please login");
        }
        return mLiveMessage.getMaxBitrate();
    }


    /**
     * 获取直播间描述
     *
     * @return 直播间描述
     */
    public String getLiveRoomDesc() {
        if (mLiveMessage == null) {
            throw new NullPointerException("please login");
        }

        return mLiveMessage.getLiveRoomDesc();
    }

    /**
     * 获取直播名称
     *
     * @return 直播名称
     */
    public String getLiveRoomName() {
        if (mLiveMessage == null) {
            throw new NullPointerException("please login");
        }
        return mLiveMessage.getLiveRoomName();
    }


    /**
     * 返回直播可用节点
     *
     * @return 节点
     */
    public ArrayList<SpeedRtmpNode> getRtmpNodes() {
        // The static list filled by the speed test; null before the first successful login.
        return mSpeedRtmpNodes;
    }

    public ArrayList<SpeedRtmpNode> getAllRtmpNodes() {
        // Returns a new list each call, primary nodes then spare nodes, so a position in it
        // matches the index used by rtmpNodeIndex and mRecommendIndex. It needs a completed login.
        mAllRtmpNodes = new ArrayList<>(mSpeedRtmpNodes);
        mAllRtmpNodes.addAll(mSpeedRtmpNodes.size(), mSpareRtmpNodes);
        return mAllRtmpNodes;
    }

    /**
     * 获取当前节点索引
     */
    public int getRecommendIndex() {
        return mRecommendIndex;
    }


    /***
     * 设置美颜参数，各参数范围为1-10
     *
     * @param whitening  美白效果
     * @param skinSmooth 美颜效果
     * @param pink       红润效果
     */
    public void setBeautifulLevel(int whitening, int skinSmooth, int pink) {
        // All three values must lie within 1–10 inclusive, or nothing changes. For example, (5,
        // 11, 3) leaves all three levels as they were.
        if (skinSmooth < 1 || skinSmooth > 10 || whitening < 1 || whitening > 10 || pink < 1
                || pink > 10) {
            return;
        }
        mWhitening = whitening;
        mSkinSmooth = skinSmooth;
        mPink = pink;
        // The values are stored for the next prepare and applied to any live filter on the
        // executor thread.
        doInThread(FILTER_BEAUTY_OPTION);
    }

    /**
     * 美颜效果
     *
     * @return 美颜级别
     */
    public int getSkinBlurLevel() {
        return mSkinSmooth;
    }


    /**
     * 返回美白等级
     *
     * @return 美白等级
     */
    public int getWhiteLevel() {
        return mWhitening;
    }

    /**
     * 红润等级
     *
     * @return 红润等级
     */
    public int getPinkLevel() {
        return mPink;
    }

    /**
     * 关闭美颜效果
     */
    public void closeBeauty() {
        // Throws when there is no client and does nothing when beauty is already off. The flag
        // changes at once, while the filter change runs asynchronously.
        if (null == mClient) {
            throw new NullPointerException("setOpenBeautyFilter CCClient is null");
        }
        if (!isBeauty) {
            return;
        }
        doInThread(FILTER_CLOSE_BEAUTY);
        isBeauty = false;

    }

    /**
     * 开启美颜效果
     */
    public void openBeauty() {
        // 如果已经开启了美颜,那么久不做切换滤镜操作
        if (null == mClient) {
            throw new NullPointerException("setOpenBeautyFilter CCClient is null");
        }

        // Does nothing when beauty is already on. If no filter exists, one is built only after a
        // successful prepare.
        if (isBeauty) {
            return;
        }
        doInThread(FILTER_OPEN_BEAUTY);
        isBeauty = true;
    }

    public void setIcon(Bitmap pic, Rect rect) {
        // A null bitmap or rect is ignored. The pair is kept so that the next prepare also
        // installs the watermark.
        if (pic == null || rect == null) {
            return;
        }
        mPic = pic;
        mRect = rect;
        doInThread(FILTER_ADD_ICON);
        isWaterMask = true;
    }

    public void removeWaterMark() {
        // isWaterMask is cleared so the next prepare leaves the watermark out.
        doInThread(FILTER_REMOVE_ICON);
        isWaterMask = false;
    }

    public int getVolume() {
        return mVolume;
    }

    /**
     * Accepts 0–10. Anything else resets to 1 rather than being clamped, so 12 becomes 1, not 10.
     */
    private void setVolume(int volume) {
        if (volume >= 0 && volume <= 10) {
            mVolume = volume;
        } else {
            mVolume = 1;
        }
    }

    /**
     * 发送聊天消息
     *
     * @param msg 聊天内容
     */
    public void sendChatMsgToAll(String msg)
            throws ChatMsgIllegalException {
        // Validation throws before anything is sent; the text goes out as the raw chat_message
        // payload.
        dealWithMsg(msg);
        sendMsg("chat_message", msg);
    }

    /**
     * 发送一对一私聊消息
     *
     * @param toUserId 接收者id
     * @param msg      聊天内容
     */
    public void sendMsgToOne(String toUserId, String toUserName, String msg) throws ChatMsgIllegalException {
        // A message to oneself (ids compared ignoring case) is dropped silently. This needs a
        // completed login, because mFromUserId is read.
        if (mFromUserId.equalsIgnoreCase(toUserId)) {
            return;
        }
        dealWithMsg(msg);
        // The send time is local wall-clock time formatted as HH:mm:ss.
        SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String time = sf.format(System.currentTimeMillis());
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fromuserid", mFromUserId);
            jsonObject.put("fromusername", mFromUserName);
            jsonObject.put("fromuserrole", "publisher");
            jsonObject.put("touserid", toUserId);
            jsonObject.put("msg", msg);
            jsonObject.put("time", time);
            // Remembers the recipient's name so that the private_chat_self echo can carry it.
            mToUserNames.put(toUserId, toUserName);
            sendMsg("private_chat", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOnChatMsgListener(OnChatMsgListener listener) {
        this.mOnChatMsgListener = listener;
    }

    public void setOnChatRoomListener(OnChatRoomListener listener) {
        this.mOnChatRoomListener = listener;
    }

    public void setOnCustomMsgListener(OnCustomMsgListener listener) {
        this.mCustomMsgListener = listener;
    }

    /**
     * Synchronized throttle: at most one request per 5000 ms, and calls inside the window are
     * dropped without a reply. The count arrives later through the room_user_count handler.
     */
    public synchronized void getRoomUserCount() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - mPreTime >= 5000) {
            mPreTime = currentTime;
            if (mSocket != null) {
                mSocket.emit("room_user_count");
            }
        }
    }

    public void setOnKickOutListener(OnKickOutListener listener) {
        this.kickOutListener = listener;
    }

    /**
     * 设置TextureView
     *
     * @param textureView DWTextureView
     */
    public void setTextureView(DWTextureView textureView) {
        if (textureView == null) {
            throw new NullPointerException("DWTextureView is null");
        }
        this.mTextureView = textureView;
    }

    /**
     * 开启子线程处理
     *
     * @param opType 滤镜类型
     */
    private void doInThread(final int opType) {
        // After stopAndRelease shuts the executor down, filter requests are ignored. The submitted
        // Thread object is used only as a Runnable: its run method executes on the executor
        // thread.
        if (executors.isShutdown()) {
            return;
        }
        executors.submit(new Thread(new Runnable() {
            @Override
            public void run() {
                // Each operation reads the client's current filter, so it acts on whatever the
                // earlier queued operations left in place.
                BeautyFilter filter = mClient.getBeautyFilter();
                switch (opType) {
                    // Re-enables the existing filter, or builds a full beauty filter from the
                    // stored levels, but only after a successful prepare.
                    case FILTER_OPEN_BEAUTY:
                        if (filter != null) {
                            filter.enable();
                        } else {
                            if (null != mClient && isPrepared) {
                                filter = new BeautyFilter();
                                filter.enable();
                                //硬件支持时才设置磨皮
                                if (DeviceUtil.isSupportSkinSmooth()) {
                                    filter.setSkinSmooth(mSkinSmooth);
                                }
                                filter.setPink(mPink);
                                filter.setWhitening(mWhitening);
                                mClient.setBeautyFilter(filter);
                            }
                        }
                        break;
                    case FILTER_BEAUTY_OPTION:
                        if (filter != null) {
                            //硬件支持时才设置磨皮
                            if (DeviceUtil.isSupportSkinSmooth()) {
                                filter.setSkinSmooth(mSkinSmooth);
                            }
                            filter.setPink(mPink);
                            filter.setWhitening(mWhitening);
                        }
                        break;
                    // Disabling beauty may leave the filter with nothing to do; when isEmpty
                    // reports that, it is removed entirely.
                    case FILTER_CLOSE_BEAUTY:
                        if (filter != null) {
                            filter.disable();  // 关闭美颜功能
                            if (filter.isEmpty()) {
                                mClient.setBeautyFilter(null);
                            }
                        }
                        break;
                    // Updates the watermark on the existing filter, or creates a watermark-only
                    // filter once prepared.
                    case FILTER_ADD_ICON:
                        if (filter != null) {
                            filter.setWatermark(mPic, mRect);
                        } else {
                            if (null != mClient && isPrepared) {
                                filter = new BeautyFilter();
                                filter.enableWatermark();
                                filter.setWatermark(mPic, mRect);
                                mClient.setBeautyFilter(filter);
                            }
                        }
                        break;
                    case FILTER_REMOVE_ICON:
                        if (filter != null) {
                            filter.removeWatermark();
                            if (filter.isEmpty()) {
                                mClient.setBeautyFilter(null);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Filters are re-applied after every operation, including a no-op.
                if (null != mClient) {
                    mClient.applyFilters();
                }
            }
        }));

    }


    /*
     * 通过socket发送一个普通消息
     * event - 消息类型 不能为空
     * content - 消息内容
     */
    private void sendMsg(String event, String content) {

        // An empty event name throws a NullPointerException. The socket must already be connected
        // by prepare or onResume, because mSocket is dereferenced.
        if (TextUtils.isEmpty(event)) {
            throw null;
        } else {
            LogUtil.i(TAG, content);
            mSocket.emit(event, content);
        }
    }


    private String getCompletePushUrl(LiveMessage msg) {
        String url;
        if (DWPushEngine.getInstance().isSecure()) {
            url = "https://" + msg.getPushUrl();
        } else {
            url = "http://" + msg.getPushUrl();
        }
        return url + "/" + mRoomId + "?sessionid=" + msg.getPublisher().getSessionId() + "&platform=2&terminal=1";
    }

    // 通知服务器停止直播
    private void sendStopNotification() {
        // In host mode no stop request is sent; otherwise the request is sent without a callback.
        if (isOpenHostMode()) {
            return;
        }
        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url("http://stream-api.example/api/live/stop")
                .param("liveid", mLiveId).build();
        HttpClient.execute(mContext, request, null);
    }

    /**
     * One-shot watchdog armed by each pushStream that fires 5000 ms later. If the attempt got no
     * open result and was not stopped, it reconnects when online or starts offline polling; in
     * every other case it disarms itself.
     */
    private void startTimingForOpenRtmp() {
        if (null != mRtmpOpenTimer) {
            mRtmpOpenTimer.cancel();
        }
        mRtmpOpenTimer = new Timer();
        mRtmpOpenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // 到时仍未侦听也未连接，则重连或开始超时检测
                if (!isOpened && !isConnected && mCloseAction != RTMP_CLOSE_EXIT_ACTION && mCloseAction != RTMP_CLOSE_NO_HEART_BEAT_ACTION) {
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        LogUtil.i(TAG, "open rtmp - resonnect");
                        reconnect();
                        if (mRtmpOpenTimer != null) {
                            mRtmpOpenTimer.cancel();
                            mRtmpOpenTimer = null;
                        }

                    } else {
                        LogUtil.e(TAG, "open rtmp - starttiming");
                        startTimingForPush(mTimingType);
                    }
                } else {
                    if (mRtmpOpenTimer != null) {
                        mRtmpOpenTimer.cancel();
                        mRtmpOpenTimer = null;
                    }
                }
            }
        }, RTMP_SINGLE_TIME_OUT);
    }

    /**
     * 用于登陆侦听，检测网络链路
     */
    private void startTimingForPush(final int timingType) {
        // Polls every 5000 ms, with the first check after 5000 ms, and replaces any earlier
        // poller. Once connected or stopped it disarms. When the network returns it reconnects and
        // disarms. Otherwise it adds 5000 ms to the counter for the given type: during login two
        // ticks reach 10000 and fail; during pushing 60 ticks reach 300000.
        if (null != mPushTimeoutTimer) {
            mPushTimeoutTimer.cancel();
        }
        mPushTimeoutTimer = new Timer();
        TimerTask pushTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                // 未连接时检测网络，超时则停止并设置为失败
                if (!isConnected && mCloseAction != RTMP_CLOSE_EXIT_ACTION && mCloseAction != RTMP_CLOSE_NO_HEART_BEAT_ACTION) {
                    // 网络可用,直接重连
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        reconnect();
                        if (mPushTimeoutTimer != null) {
                            mPushTimeoutTimer.cancel();
                            mPushTimeoutTimer = null;
                        }
                    } else {
                        // 网络不可用时累计超时时间
                        if (timingType == TIMING_TYPE_LOGIN) {
                            mLoginTimeout += RTMP_SINGLE_TIME_OUT;
                            if (mLoginTimeout >= RTMP_LOGIN_RECONNECT_TIME_OUT) {
                                // The cancel and the report run on the main thread. isFailed keeps
                                // repeated ticks that arrive before the cancel from reporting
                                // twice.
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mPushTimeoutTimer != null) {
                                            mPushTimeoutTimer.cancel();
                                            mPushTimeoutTimer = null;
                                        }
                                        if (mOnPushStatusListener != null && !isFailed) {
                                            mOnPushStatusListener.onFailed("\u8fde\u63a5\u8d85\u65f6");
                                            isFailed = true;
                                        }
                                    }
                                });

                            }
                        } else if (timingType == TIMING_TYPE_PUSHING) {
                            mPusingTimeout += RTMP_SINGLE_TIME_OUT;
                            if (mPusingTimeout >= RTMP_PUSHING_RECONNECT_TIME_OUT) {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mPushTimeoutTimer != null) {
                                            mPushTimeoutTimer.cancel();
                                            mPushTimeoutTimer = null;
                                        }
                                        if (mOnPushStatusListener != null && !isFailed) {
                                            mOnPushStatusListener.onFailed("\u8fde\u63a5\u8d85\u65f6");
                                            isFailed = true;
                                        }
                                    }
                                });
                            }
                        }
                    }


                } else {
                    if (mPushTimeoutTimer != null) {
                        mPushTimeoutTimer.cancel();
                        mPushTimeoutTimer = null;
                    }
                }
            }
        };
        mPushTimeoutTimer.schedule(pushTimeoutTask, RTMP_SINGLE_TIME_OUT, RTMP_SINGLE_TIME_OUT);
    }

    /**
     * 重传rtmp
     */
    private void reconnect() {
        // The work is posted to the main thread, so concurrent triggers are serialized.
        // isReconnect drops duplicates until the next open result. The client is stopped before
        // pushStream restarts it and arms a new watchdog.
        ELog.i(TAG, "reconnect");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isReconnect) {
                    return;
                }
                if (null != mClient) {
                    mClient.stopPushing();  // 停止推流
                    isReconnect = true;
                    pushStream();   // 重新推流
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onReconnect();
                    }
                }
            }
        });

    }

    /**
     * Host-mode publish for this pit, after getPushLiveId. On error or a non-OK reply it reports,
     * marks the run failed and sets NO_HEART_BEAT, so the timers stop reconnecting and the close
     * reaches onClosed; then it tears down with stopAndRelease.
     */
    private void startPush() {
        HttpRequest request = new HttpRequest.HttpRequestBuilder().url("http://stream-api.example/api/stream/publish")
                .param("roomid", getRoomId()).param("userid", getUserId()).param("pitid", mRtmpNode.getPitId()).build();

        HttpClient.execute(mContext, request, new HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                if (mOnPushStatusListener != null) {
                    mOnPushStatusListener.onFailed("\u5f00\u59cb\u63a8\u6d41\u5931\u8d25");
                }
                isFailed = true;
                LogUtil.e(TAG, "cant't start live, send stop push stream order");
                mCloseAction = RTMP_CLOSE_NO_HEART_BEAT_ACTION;
                stopAndRelease();
                hasSendStartNotification = false;
            }

            @Override
            public void onSuccess(String response) {
                ELog.i(TAG, "startPush:" + response);
                if (ResponseParser.isResultOk(response)) {
                    hasSendStartNotification = true;
                    //开启心跳
                    startHeartBeatTimer();
                } else {
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onFailed("\u5f00\u59cb\u63a8\u6d41\u5931\u8d25,\u8fd4\u56de\u503c\u9519\u8bef");
                    }
                    isFailed = true;
                    LogUtil.e(TAG, "cant't start live, send stop push stream order");
                    mCloseAction = RTMP_CLOSE_NO_HEART_BEAT_ACTION;
                    stopAndRelease();
                    hasSendStartNotification = false;
                }
            }
        });
    }

    /**
     * Sends isrecord=1 when the room's manual record mode is 0, and 0 otherwise. Failure handling
     * matches startPush; success sets hasSendStartNotification and starts the heartbeat.
     */
    private void startLive() {

        HttpRequest request = new HttpRequest.HttpRequestBuilder()
                .url("http://stream-api.example/api/live/start")
                .param("liveid", mLiveId).param("isrecord", String.valueOf(getRoomInfo().getManuallyRecordMode() == 0 ? 1 : 0)).build();
        call = HttpClient.execute(mContext, request, new HttpCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                call = null;
                if (mOnPushStatusListener != null) {
                    mOnPushStatusListener.onFailed("\u5f00\u59cb\u76f4\u64ad\u5931\u8d25");
                }
                isFailed = true;
                LogUtil.e(TAG, "cant't start live, send stop push stream order");
                mCloseAction = RTMP_CLOSE_NO_HEART_BEAT_ACTION;
                stopAndRelease();
                hasSendStartNotification = false;
            }

            @Override
            public void onSuccess(String response) {
                call = null;
                if (ResponseParser.isResultOk(response)) {
                    hasSendStartNotification = true;
                    //开启心跳
                    startHeartBeatTimer();
                } else {
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onFailed("\u5f00\u59cb\u76f4\u64ad\u5931\u8d25,\u8fd4\u56de\u503c\u9519\u8bef");
                    }
                    isFailed = true;
                    LogUtil.e(TAG, "cant't start live, send stop push stream order");
                    mCloseAction = RTMP_CLOSE_NO_HEART_BEAT_ACTION;
                    stopAndRelease();
                    hasSendStartNotification = false;
                }
            }
        });
    }

    /**
     * Host-mode create request with supportassign=1, made after the RTMP connection opens. The
     * returned live id replaces mLiveId before the publish. Any parse exception is reported as its
     * toString text.
     */
    private void getPushLiveId() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", mUserId);
        params.put("roomid", mRoomId);
        params.put("publisherid", getUserId());
        params.put("supportassign", "1");
        HttpRequest request = new HttpRequest.HttpRequestBuilder().url("https://stream-api.example/api/live/create")
                .params(params).build();
        HttpClient.execute(mContext, request, new HttpCallback() {
            @Override
            public void onError(int errorCode, final String errorMsg) {
                LogUtil.e(TAG, errorCode + "-" + errorMsg);
                if (mOnPushStatusListener != null) {
                    mOnPushStatusListener.onFailed(errorMsg);
                }

            }

            @Override
            public void onSuccess(String response) {
                try {
                    mLiveId = ResponseParser.parseLiveId(response);
                    startPush();
                } catch (Exception e) {
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onFailed(e.toString());
                    }
                }
            }
        });

    }

    /**
     * Fields for the create-live request. The publisher id and supportassign are added only in
     * host mode, and nodeid only once a node is chosen.
     */
    private void buildParams(Map<String, String> params) {
        params.put("userid", mUserId);
        params.put("roomid", mRoomId);
        if (isOpenHostMode()) {
            params.put("publisherid", getUserId());
            params.put("supportassign", "1");
        }
        if (null != mRtmpNode) {
            params.put("nodeid", mRtmpNode.getNodeId());
        }
        // 设备类型为android
        params.put("devicetype", "2");
        // 设备名称
        params.put("devicename", android.os.Build.MODEL);
        // 系统版本
        String kernelVersion = Build.VERSION.RELEASE.length() < 50 ? Build.VERSION.RELEASE : Build.VERSION.RELEASE.substring(0, 49);
        String systemVersion = Build.DISPLAY.length() < 50 ? Build.DISPLAY : Build.DISPLAY.substring(0, 49);
        params.put("kernelversion", kernelVersion);
        params.put("systemversion", systemVersion);
        // SDK版本
        params.put("sdkversion", "2.3.0");
        // The resolution is taken from the prepared client, as "width*height".
        int width = mClient.getWidth();
        int height = mClient.getHeight();
        params.put("resolution", width + "*" + height);
        if (null != mPushConfig) {
            // Bitrate is sent in thousands: a config bitrate of 1200000 is sent as "1200".
            params.put("bitrate", Integer.toString((mPushConfig.bitrate / 1000)));
            params.put("framerate", Integer.toString(mPushConfig.fps));
        }
    }

    private void dealWithMsg(String msg) throws ChatMsgIllegalException {
        // Empty text and text longer than 300 characters are rejected: 300 passes, 301 throws.
        if (TextUtils.isEmpty(msg)) {
            throw new ChatMsgIllegalException("\u7981\u6b62\u53d1\u9001\u7a7a\u6d88\u606f");
        } else if (msg.length() > 300) {
            throw new ChatMsgIllegalException("\u804a\u5929\u5185\u5bb9\u8d85\u51fa\u5b57\u7b26\u9650\u5236");
        }
    }

    /**
     * Parsing and the callback both run on the main thread. For a self echo the recipient name is
     * filled in from mToUserNames (null if that id was never sent to). Any exception goes to
     * onError, with fallback text when its message is empty.
     */
    private void dealWithPrivateMsg(final String privateMessage, final boolean isFromSelf) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ChatPrivate chatPrivate = ResponseParser.parseChatPrivate(privateMessage);
                    if (isFromSelf) {
                        String toUserName = mToUserNames.get(chatPrivate.getTo().getUserId());
                        chatPrivate.getTo().setUserName(toUserName);
                    }
                    if (mOnChatMsgListener != null) {
                        mOnChatMsgListener.onReceivedPrivate(chatPrivate.getFrom(), chatPrivate.getTo(), chatPrivate.getMsg(), isFromSelf);
                    }

                } catch (Exception e) {
                    if (mOnChatMsgListener != null) {
                        String errorMSg = e.getMessage();
                        if (TextUtils.isEmpty(errorMSg)) {
                            errorMSg = "\u672a\u77e5\u7684\u9519\u8bef\u4fe1\u606f";
                        }
                        mOnChatMsgListener.onError(errorMSg);
                    }
                }
            }
        });
    }

    /**
     * 向rtmp推流，包含onPause之后的重推
     */
    private void pushStream() {
        // 推流地址中含有token，不写入日志
        ELog.i(TAG, "pushStream start");
        // isOpened is reset before the watchdog is armed, so the watchdog judges only this
        // attempt. rtmpPath must already be set by getLiveId.
        isOpened = false;  // 侦听初始化为否
        startTimingForOpenRtmp();
        mClient.startPushing(mPushConfig.rtmpPath);  // 开始推流
        ELog.i(TAG, "pushStream");
        // Started once per session and kept across reconnects.
        loopForNet();
    }

    /**
     * Reports the client's free buffer percentage first after 10000 ms and then every 3000 ms,
     * until stopAndRelease cancels it.
     */
    private void loopForNet() {
        if (mNetTimer != null) {
            return;
        }
        mNetTimer = new Timer();
        TimerTask netTask = new TimerTask() {
            @Override
            public void run() {
                if (mClient != null) {
                    info.freeBufferPercent = mClient.getFreeBufferPercent();
                    if (mOnPushStatusListener != null) {
                        mOnPushStatusListener.onCurrentInfo(info);
                    }
                }
            }
        };
        mNetTimer.schedule(netTask, 10000, 3000);
    }


    public void setCameraTextureFlag() {
        mClient.markCameraTexture();
    }

    /**
     * One heartbeat per session: "pi" is emitted at once and then every 3000 ms. While the stream
     * is stopped it adds 3000 ms per tick; at 300000 ms it stops itself, ends the live on the
     * server and reports a failure on the main thread. Any tick while streaming resets the count.
     */
    private void startHeartBeatTimer() {
        if (heartBeatTimer != null) {
            return;
        }
        heartBeatTimer = new Timer("heart_beat_timer");
        heartBeatTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (isStopPushNoExit) {
                    mStopPushTime += HEART_BEAT_INTERVAL_TIME;
                    if (mStopPushTime < RTMP_STOP_PUSH_TIME_OUT) {
                        sendMsg("pi", "");
                    } else {
                        stopHeartBeatTimer();
                        sendStopNotification();
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ELog.e(TAG, " long time no push stream, resumed push failed 2 ");
                                if (mOnPushStatusListener != null) {
                                    mOnPushStatusListener.onFailed("\u957f\u65f6\u95f4\u6ca1\u6709\u63a8\u6d41");
                                }
                            }
                        });
                    }
                } else {
                    mStopPushTime = 0;
                    sendMsg("pi", "");
                }
            }
        };
        heartBeatTimer.schedule(heartBeatTimerTask, 0, HEART_BEAT_INTERVAL_TIME);
    }

    /**
     * Both the task and the timer are cancelled and nulled, so startHeartBeatTimer can create them
     * again.
     */
    private void stopHeartBeatTimer() {
        if (heartBeatTimerTask != null) {
            heartBeatTimerTask.cancel();
            heartBeatTimerTask = null;
        }

        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
    }

    public void setOnHostModeListener(OnHostModeListener onHostModeListener) {
        this.onHostModeListener = onHostModeListener;
    }

    /**
     * Registered on the current socket at each socket login. The kick-out callback runs on the
     * main thread.
     */
    private void onKickOutEvent() {
        mSocket.on("kick_out", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG, "pusher kick_out");
                        if (kickOutListener != null) {
                            kickOutListener.onKickOut();
                        }
                    }
                });

            }
        });
    }

    /**
     * Public messages are parsed on the socket thread and delivered on the main thread. The last
     * argument marks messages whose sender id equals our publisher id. A parse failure only prints
     * a stack trace.
     */
    private void onChatEvent() {
        mSocket.on("chat_message", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                String msg = (String) args[0];
                try {
                    // 解析接收到的消息
                    final ChatPublic chatPublic = ResponseParser.parseChatPublic(msg);
                    // 在主线程中回调聊天监听函数
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnChatMsgListener != null) {
                                mOnChatMsgListener.onReceivedPublic(chatPublic.getFrom(), chatPublic.getMsg(),
                                        mFromUserId.equals(chatPublic.getFrom().getUserId()));
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Private messages from others and echoes of our own are both handled by
        // dealWithPrivateMsg; the boolean flag tells them apart.
        mSocket.on("private_chat", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final String privateMessage = (String) args[0];
                dealWithPrivateMsg(privateMessage, false);
            }
        });
        mSocket.on("private_chat_self", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final String privateMessage = (String) args[0];
                dealWithPrivateMsg(privateMessage, true);
            }
        });

        mSocket.on("custom_message", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final String customMessage = (String) args[0];
                try {
                    String content = ResponseParser.parseCustomMessage(customMessage);
                    // Custom messages with empty content are dropped before they reach the main
                    // thread.
                    if (TextUtils.isEmpty(content)) {
                        return;
                    }
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCustomMsgListener != null) {
                                mCustomMsgListener.onReceived(content);
                            }
                        }
                    });
                } catch (JSONException e) {
                    LogUtil.e(TAG, "parseCustomMessage - " + e.getMessage());
                }
            }
        });
    }

    private void onRoomCountEvent() {
        mSocket.on("room_user_count", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final String count = (String) args[0];
                // Only all-digit strings are accepted: "12" is delivered as 12, while "-1" or ""
                // is only logged.
                if (!TextUtils.isEmpty(count) && count.matches("[0-9]+")) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnChatRoomListener != null) {
                                mOnChatRoomListener.onRoomUserCountUpdate(Integer.parseInt(count));
                            }
                        }
                    });
                } else {
                    LogUtil.e(TAG, "room user count data is error");
                }

            }
        });
    }

    /**
     * Host-mode control events. switch_stream compares the named user id with our pit id, ignoring
     * case. A match makes us main speaker; any other id notifies false only if we were main
     * speaker before.
     */
    private void onHostModeEvent() {
        mSocket.on("switch_stream", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String jsonString = (String) args[0];
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    final String switchUserId = jsonObject.getString("switchuserId");
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mRtmpNode != null && switchUserId.equalsIgnoreCase(mRtmpNode.getPitId())) { // 主讲的Id
                                if (onHostModeListener != null) {
                                    onHostModeListener.setMainSpeaker(true);
                                }
                                isMainSpeaker = true;

                            } else {
                                if (onHostModeListener != null) {
                                    if (isMainSpeaker) {
                                        onHostModeListener.setMainSpeaker(false);
                                    }
                                    isMainSpeaker = false;
                                }
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mSocket.on("end_stream", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String jsonString = (String) args[0];
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Forwarded only while host mode is on and a listener is set.
                        if (onHostModeListener != null && isOpenHostMode()) {
                            onHostModeListener.endStream();
                        }
                    }
                });

            }
        });
        mSocket.on("publish_stream", new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String jsonString = (String) args[0];
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (onHostModeListener != null && isOpenHostMode()) {
                            onHostModeListener.publishStream();
                        }
                    }
                });
            }
        });

    }

    /**
     * False before login, because mLiveMessage is null then.
     */
    public boolean isOpenHostMode() {
        return mLiveMessage != null && mLiveMessage.getOpenHostMode() == 1;
    }

    /**
     * The event handlers are registered only once the socket reports login. prepare and onResume
     * call this right after each connect, so every new socket gets its handlers.
     */
    private void loginForPush() {
        mSocketManager.setLoginListener(new SocketManager.SocketLoginListener() {
            @Override
            public void onLogin() {
                onKickOutEvent();
                onChatEvent();
                onRoomCountEvent();
                onHostModeEvent();
            }

            @Override
            public void onLogout() {

            }
        });
    }

    /**
     * Receives the result of a remote record call, always on the main thread; resultMsg is null on
     * success.
     */
    public interface RecordCallBack {
        void onResult(boolean isSuccess, String resultMsg);
    }

    /**
     * Set by the record callbacks: start → RECORDING, pause → PAUSE, resume → RECORDING, stop →
     * STOP.
     */
    public enum RecordState {
        IDLE,
        RECORDING,
        PAUSE,
        STOP
    }
}
