/*
 * Runs a viewer's co-hosting session over a socket.io signalling socket in one of two modes: SELF
 * uses a WebRTC peer connection, and AGORA uses a WorkerThread around the Agora engine.
 * startRtcConnect opens local media in SELF mode, emits request_speak and arms a 60 s apply
 * timeout. onAcceptSpeak either joins the Agora channel or emits speak_enter, and in SELF mode
 * onSpeakPeerList then picks the peer to offer to while onSpeakMessage applies the answer and the
 * ICE candidates. A single-thread executor orders ICE setup, offer creation, incoming signalling
 * and media release, and one Timer drives the apply and connect timeouts. The static isSpeaking
 * flag is shared by all instances and is cleared on every teardown path.
 */
package com.bokecc.sdk.mobile.live.rtc;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 音视频连麦客户端
 */
public class RtcClient {

    /**
     * Set from the first supported capture format in createLocalVideo and reported through
     * onCameraOpen; it keeps its old value, 0 at first, when no video is captured.
     */
    private int videoHeight;

    private int videoWidth;

    /**
     * WebRtc引擎
     */
    private PeerConnectionFactory peerConnectionFactory;


    /**
     * A single Timer, created lazily, runs both the apply task and the connect-timeout task.
     */
    private Timer timer;
    private TimerTask applyTimerTask;
    private TimerTask connectTimeoutTask;

    /**
     * 用户信息
     */
    Viewer viewer;
    /**
     * socket client
     */
    Socket socket;
    private RtcClientListener listener;

    /**
     * The ICE servers and constraints are prepared only when both render views are non-null, and
     * that work is queued on the executor, so it runs before any later executor task such as
     * createOffer.
     */
    public RtcClient(Context context, RtcClientListener listener, Socket socket, Viewer viewer,
                     SurfaceViewRenderer localRenderView, CCRTCRender rendererView) {
        this.socket = socket;
        this.listener = listener;
        this.viewer = viewer;
        this.context = context;
        this.localRenderView = localRenderView;
        this.rendererView = rendererView;
        // A single thread, so queued tasks run one at a time in the order they are submitted.
        this.executor = Executors.newSingleThreadScheduledExecutor();

        if (localRenderView != null && rendererView != null)  {
            initIceServers();

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

    }

    /**
     * 关闭申请定时器
     */
    public void cancelApplyTimerTask() {
        // Only the task is cancelled; the Timer stays alive for reuse.
        if (this.timer != null && this.applyTimerTask != null) {
            this.applyTimerTask.cancel();
        }
    }

    public void cancelConnectTimeoutTimerTask() {
        if(this.connectTimeoutTask != null) {
            this.connectTimeoutTask.cancel();
        }
    }

    /**
     * 关闭定时器
     */
    public void cancelTimer() {
        // Both tasks are cancelled only when an apply task has been created; otherwise the call
        // does nothing.
        if (timer != null && applyTimerTask != null) {
            applyTimerTask.cancel();
            cancelConnectTimeoutTimerTask();
        }
    }

    /**
     * 销毁对象
     */
    public void destroy() {
        // Only references are cleared; afterwards the callbacks that check listener or
        // rendererView for null do nothing.
        localRenderView = null;
        rendererView = null;
        listener = null;
    }

    /**
     * 挂断连麦
     */
    public void disConnectSpeak() {
        // 关闭连麦
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("viewerId", viewer.getId());
            // The hang-up event name depends on speakMode; any other mode value sends nothing.
            if (speakMode == SELF)
                socket.emit("hangup_interaction", jsonObject.toString());
            else if (speakMode == AGORA)
                socket.emit("hangup_interaction_third_party", jsonObject.toString());
        } catch (JSONException e) {
            ELog.e("rtcclient", e.getLocalizedMessage());
        }

        // 渲染
        if (speakMode == SELF) {
            // Release is queued behind any pending signalling work on the executor rather than
            // done on the calling thread.
            releaseAsync();
        }
        else if (speakMode == AGORA) {
            if (remoteView!=null && rendererView!=null) {
                // removeView is posted to the view's thread, and the null check inside is needed
                // because destroy may clear rendererView before the runnable runs.
                rendererView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(rendererView == null) {
                            return;
                        }
                        rendererView.removeView(remoteView);
                    }
                });
            }
            // The worker leaves the channel before it exits, and the field is cleared so that
            // startWorkerThread builds a new worker on the next acceptance.
            if (workerThread != null) {
                workerThread.leaveChannel(channelId);
                workerThread.exit();
                workerThread = null;
            }
        }
        // The listener is told in both modes, and also when the hang-up emit failed.
        isSpeaking = false;
        if (listener != null) {
            listener.onDisconnectSpeak();
        }

    }

    /**
     * 暂停小班课声音
     */
    public void pauseVoice() {
        // Only the first remote audio track is muted, and nothing happens before onAddStream has
        // stored remoteStream.
        if (this.remoteStream != null
                && this.remoteStream.audioTracks != null
                && this.remoteStream.audioTracks.size() > 0) {
            this.remoteStream.audioTracks.get(0).setEnabled(false);
        }
    }

    /**
     * 移除本地渲染层
     */
    public void removeLocalRender() {
        if(this.localRenderer != null && this.localVideoTrack != null){
            this.localVideoTrack.removeRenderer(this.localRenderer);
        }
    }

    /**
     * 开启小班课声音
     */
    public void resumeVoice() {
        if (this.remoteStream != null
                && this.remoteStream.audioTracks != null
                && this.remoteStream.audioTracks.size() > 0) {
            this.remoteStream.audioTracks.get(0).setEnabled(true);
        }
    }

    /**
     * 开启申请定时器
     */
    public void startApplyTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        // Cancelling the earlier task keeps a single apply timeout pending, so repeated calls
        // restart the 60 s wait.
        if (applyTimerTask != null) {
            applyTimerTask.cancel();
        }
        applyTimerTask = new TimerTask() {
            @Override
            public void run() {
                // dispose() hangs up on the server while isSpeaking is still set, then reports
                // onDisconnectSpeak once.
                dispose();
            }
        };
        // 60s申请超时
        timer.schedule(applyTimerTask, 60000);
        // The flag is set as soon as the request is made, before the host accepts, so that the
        // timeout's dispose call still hangs up.
        isSpeaking = true;
    }

    /**
     * 开始连麦
     *
     * @param connectType 连麦类型
     */
    public void startRtcConnect(RtcConnectType connectType) {
        // Stored before initLocalStream, which reads it to decide whether to add video.
        this.connectType = connectType;
        // 重置
        this.audioTrack = null;
        this.videoSource = null;
        this.peerConnectionFactory = null;
        this.localStream = null;
        this.audioSource = null;
        this.localVideoTrack = null;
        this.videoCapturer = null;

        try {
            // Only SELF mode captures locally here; in AGORA mode the preview is set up in
            // onAcceptSpeak.
            if (speakMode == SELF) {
                //初始化启动摄像头
                initLocalStream();
                if (listener != null) {
                    listener.onCameraOpen(videoWidth, videoHeight);
                }
            }

            // Started after local media is ready: if initLocalStream throws, no timer is armed and
            // request_speak is never sent.
            startApplyTimer();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("viewerId", viewer.getId());
            jsonObject.put("viewerName", viewer.getName());
            jsonObject.put("type", connectType.getType());
            ELog.i("rtcclient", "[--->start<--] request rtc...");
            socket.emit("request_speak", jsonObject.toString());
        } catch (Exception e) {
            // Any exception, from camera setup or from building the JSON, is reported through
            // onSpeakError.
            if (listener != null) {
                listener.onSpeakError(e);
            }
        }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        // videoCapturer is null for audio-only sessions and in AGORA mode, so the switch is
        // skipped there.
        if (videoCapturer == null) {
            return;
        }
        videoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                Log.d("rtcclient", "onCameraSwitchDone" + isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                Log.e("rtcclient", "" + errorDescription);
            }
        });
    }

    /**
     * 更新是否允许连麦状态
     *
     * @param allowSpeakStatus 是否允许连麦
     */
    public void updateAllowSpeakStatus(boolean allowSpeakStatus) {
        // The single-argument form always selects SELF mode.
        updateAllowSpeakStatus(allowSpeakStatus, SELF);
    }

    public void updateAllowSpeakStatus(boolean allowSpeakStatus, int speakMode) {
        // Every later branch on speakMode reads this value, so it must be set before
        // startRtcConnect and before the accept event arrives.
        this.speakMode = speakMode;
        this.allowSpeak = allowSpeakStatus;
        // Revoking permission ends speaking and queues WebRTC media release in either mode; the
        // listener is still told the new status afterwards.
        if (!allowSpeakStatus) {
            isSpeaking = false;
            releaseAsync();
        }

        if (listener != null) {
            listener.onAllowSpeakStatus(allowSpeak);
        }
    }

    /**
     * Created in the constructor and never replaced; every executor task in this class shares this
     * single thread.
     */
    ScheduledExecutorService executor;

    /**
     * The type string is sent to the server as "type", and elsewhere it is compared against the
     * literals "audio" and "audiovideo".
     */
    public enum RtcConnectType {
        /**
         * 音频连麦
         */
        AUDIO("audio"),
        /**
         * 音视频连麦
         */
        AUDIOVIDEO("audiovideo");


        private String type;


        RtcConnectType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * No callback is posted to the UI thread by this class; each one arrives on whichever socket,
     * timer, executor or engine thread triggered it.
     */
    public interface RtcClientListener {
        /**
         * 摄像头打开成功, width和height为画面的宽高
         */
        void onCameraOpen(int width,int height);

        /**
         * 显示连麦界面
         *
         * @param hasVideo 是否包含视频
         * @param isAudiovideo 是否音视频连麦
         * @param resolution 分辨率
         */
        void onEnterSpeak(boolean hasVideo, boolean isAudiovideo, String resolution);


        /**
         * 关闭连麦
         */
        void onDisconnectSpeak();


        /**
         * 授权是否允许连麦
         *
         * @param allowSpeakStatus 是否授权
         */
        void onAllowSpeakStatus(boolean allowSpeakStatus);

        /**
         * 发生错误
         *
         * @param e Exception
         */
        void onSpeakError(Exception e);
    }

    // 自有服务器连麦
    public static final int SELF = 0;
    // 第三方Agora服务器连麦
    public static final int AGORA = 1;

    private boolean allowSpeak;
    /**
     * Defaults to SELF until updateAllowSpeakStatus sets it.
     */
    private int speakMode = SELF;

    // 用户信息
    String peerId;
    /**
     * Set together with peerId by parsePeerInfo and compared against "publisher" and "host" when
     * choosing the peer to offer to.
     */
    private String peerRole;
    // 视频渲染层
    private CCRTCRender rendererView;
    /**
     * Shows the local camera in SELF audiovideo sessions and the Agora local preview in AGORA
     * mode.
     */
    private SurfaceViewRenderer localRenderView;
    /**
     * Created in onUserJoined in AGORA mode and removed again in disConnectSpeak.
     */
    private SurfaceView remoteView;
    // 远端媒体流
    private MediaStream remoteStream;
    // 渲染器
    private VideoRenderer remoteRenderer;
    /**
     * Kept so that removeLocalRender can detach the local track from localRenderView.
     */
    private VideoRenderer localRenderer;
    // PeerConnection连接
    PeerConnection peerConnection;

    private MediaConstraints offerConstraints;

    private Context context;

    /**
     * Non-null only in SELF audiovideo sessions; createLocalVideo sets it and removeMedia clears
     * it.
     */
    private VideoCapturerAndroid videoCapturer;
    /**
     * Filled on the executor by initIceServers and passed to every PeerConnection that createOffer
     * builds.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    private MediaConstraints sdpConstraints = new MediaConstraints();
    private MediaStream localStream;
    /**
     * Filled by initIceServers and read by createAudioSource in initLocalStream.
     */
    private MediaConstraints audioConstraints = new MediaConstraints();
    private VideoSource videoSource;

    private AudioSource audioSource;
    private AudioTrack audioTrack;

    /**
     * Set on every startRtcConnect; the SDP sender, the remote-stream handler and the peer-list
     * and accept handlers all read it.
     */
    RtcConnectType connectType;

    // 是否正在连麦
    public static boolean isSpeaking;

    /**
     * 加入信道的时间，评估连麦性能
     */
    private long joinTime = 0;

    /**
     * 信息通道监听
     */
    private PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
        // Held so that onRemoveStream can detach it; it stays null for audio-only sessions.
        private VideoTrack remoteVideoTrack;

        /**
         * 信令状态更改回调
         *
         * @param signalingState 信令状态
         */
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d("rtcclient", "onSignalingChange");
        }

        /**
         * 通道状态更改回调
         *
         * @param iceConnectionState 连接状态
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.d("rtcclient", "onIceConnectionChange" + iceConnectionState);
            // CONNECTED or COMPLETED stops the 30 s connect timeout, and FAILED tears the whole
            // session down through dispose.
            switch (iceConnectionState) {
                case CONNECTED:
                case COMPLETED:
                    cancelConnectTimeoutTimerTask();
                    break;
                case FAILED:
                    dispose();
                    break;
                default:
                    break;

            }

        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d("rtcclient", "onIceConnectionReceivingChange");
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d("rtcclient", "onIceGatheringChange");
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Each local candidate is sent at once as a speak_message with an empty event, the
            // form that onSpeakMessage on the other side treats as ICE data.
            try {
                JSONObject dataJsonObject = new JSONObject();
                dataJsonObject.put("candidate", iceCandidate.sdp);
                dataJsonObject.put("sdpMid", iceCandidate.sdpMid);
                dataJsonObject.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("fromname", viewer.getName());
                jsonObject.put("fromid", viewer.getId());
                jsonObject.put("fromrole", "student");
                // Addressed to the peer chosen in onSpeakPeerList.
                jsonObject.put("toid", peerId);
                jsonObject.put("event", "");
                jsonObject.put("data", dataJsonObject.toString());
                socket.emit("speak_message", jsonObject.toString());
            } catch (JSONException e) {
                Log.e("rtcclient", e.getLocalizedMessage());
            }
        }


        @Override
        public void onAddStream(MediaStream mediaStream) {
            // Stored for audio sessions too, so that pauseVoice and resumeVoice work without
            // video.
            remoteStream = mediaStream;
            if (!"audiovideo".equals(connectType.getType()))
                return;

            // Only the first remote video track is rendered, into the WebRTC surface of
            // rendererView.
            remoteRenderer = new VideoRenderer(rendererView.getWebRtcRender());
            remoteVideoTrack=remoteStream.videoTracks.get(0);
            remoteVideoTrack.addRenderer(remoteRenderer);

        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            mediaStream.removeTrack(remoteVideoTrack);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.d("rtcclient", "onDataChannel");

        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d("rtcclient", "onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }
    };

    SdpObserver sdpObserver = new PeerSdpObserver(this);

    private ArrayList<JSONObject> pendingIceCandidates = new ArrayList<>();
    private boolean remoteDescriptionSet = false;

    /**
     * Runs on the executor from onSpeakPeerList and needs the factory and localStream that
     * initLocalStream created; the resulting offer reaches PeerSdpObserver.onCreateSuccess and is
     * then set and sent by SetLocalDescriptionTask.
     */
    private void createOffer() {
        Log.d("rtcclient", "initAndCreatOffer");
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, sdpConstraints, peerConnectionObserver);
        peerConnection.addStream(localStream);
        offerConstraints = new MediaConstraints();
        // Both kinds of media are requested, so the host's audio and video are received even when
        // the local stream carries only audio.
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(sdpObserver, offerConstraints);
    }

    /**
     * 初始化ICE信息
     */
    private void initIceServers() {
        // Queued on the executor so that it finishes before any offer built later on the same
        // thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                iceServers.add(new PeerConnection.IceServer("turn:turn.rtc-relay.example:3478", "TURN_USERNAME", "TURN_PASSWORD"));
                iceServers.add(new PeerConnection.IceServer("stun:turn.rtc-relay.example:3478", "TURN_USERNAME", "TURN_PASSWORD"));

                // Requests DTLS-SRTP key agreement for the peer connection.
                sdpConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
                // 回声消除、增益控制
                audioConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
                audioConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
                audioConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
                audioConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                audioConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("levelControl", "true"));
            }
        });

    }

    /**
     * Builds a local stream with the video track first, when the type is audiovideo, then the
     * audio track; an exception from createLocalVideo reaches startRtcConnect's catch.
     */
    private void initLocalStream() throws Exception {
        ELog.i("rtcclient", "初始化RTC模块和本地流(采集摄像头)");
        // A false result from the global initialisation is only reported through onSpeakError.
        if (!PeerConnectionFactory.initializeAndroidGlobals(this.context, true, true, true)) {
            if (listener != null) {
                listener.onSpeakError(new Exception("initializeAndroidGolobals false"));
            }
        }
        peerConnectionFactory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        // The stream and track labels are fixed strings, so every session uses the same ids.
        localStream = peerConnectionFactory.createLocalMediaStream("ARDAMS");

        if ("audiovideo".equals(connectType.getType())) {
            createLocalVideo();
        }

        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
        localStream.addTrack(audioTrack);
        audioTrack.setEnabled(true);
    }

    /**
     * Armed when the peer list arrives in SELF mode; after 30 s disConnectSpeak runs unless ICE
     * reaches CONNECTED or COMPLETED first.
     */
    private void startConnectTimeout() {
        if(this.connectTimeoutTask != null) {
            this.connectTimeoutTask.cancel();
        }
        // 30s连接超时
        this.connectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                disConnectSpeak();
            }
        };

        if (timer == null) {
            timer = new Timer();
        }
        // Shares the Timer with the apply task, creating it here when startApplyTimer has not.
        timer.schedule(this.connectTimeoutTask, 30000);
    }

    public Emitter.Listener onAcceptSpeak = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            ELog.i("rtcclient", "主播端接受连麦");
            // The host has answered, so the 60 s apply timeout is no longer needed.
            cancelApplyTimerTask();
            String result = args[0].toString();
            ELog.e("rtcclient", "result:" + result);

            // 第三方连麦渲染信息流界面
            if (speakMode == AGORA) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Reset first, so that a payload without channelId stops here instead of
                    // reusing the previous session's channel.
                    channelId = null;
                    if (jsonObject.has("channelId")) {
                        channelId = jsonObject.getString("channelId");
                    }
                    if (channelId == null) {
                        ELog.e("rtcclient", "channelId is null");
                        return;
                    }

                    // viewToken and appId keep earlier values when the keys are missing; since
                    // both start as "", a first acceptance lacking either one stops at the check
                    // below.
                    if (jsonObject.has("viewToken")) {
                        viewToken = jsonObject.getString("viewToken");
                    }
                    if (jsonObject.has("appId")) {
                        appId = jsonObject.getString("appId");
                    }

                    if ("".equals(appId) || "".equals(viewToken)) {
                        ELog.e("rtcclient", "prepare agora info failed");
                        return;
                    }

                    // appId arrives as a hex string; hexStr2Str turns it into text, that text is
                    // Base64-decoded, and the result is passed as the engine key to WorkerThread.
                    byte[] decodeBuffer = Base64.decode(hexStr2Str(appId), Base64.DEFAULT);
                    String authKey = new String(decodeBuffer);
                    ELog.i("rtcclient", "appId decoded");

                    // startWorkerThread blocks until the worker is ready, so workerThread can be
                    // used right below; an existing worker is reused as it is.
                    startWorkerThread(authKey);
                    // Defaults to 320x240 when the payload has no videosize key.
                    String videosize = "320x240";
                    try {
                        JSONObject payload = new JSONObject(args[0].toString());
                        videosize = payload.getString("videosize");
                    } catch (JSONException e) {
                        Log.e("rtcclient", e.getLocalizedMessage());
                    }
                    // A "WxH" string is split on x, for example "640x480" gives width 640 and
                    // height 480.
                    String[] split = videosize.split("x");
                    ELog.i("rtcclient", "onAccept:width:" + split[0] + " height:" + split[1]);
                    VideoEncoderConfiguration.VideoDimensions videoDimensions
                            = new VideoEncoderConfiguration.VideoDimensions();
                    videoDimensions.width = Integer.parseInt(split[0]);
                    videoDimensions.height = Integer.parseInt(split[1]);
                    workerThread.configEngine(Constants.CLIENT_ROLE_BROADCASTER, videoDimensions);
                    // The local preview is drawn into localRenderView for uid 0 before the channel
                    // is joined.
                    workerThread.getRtcEngine().setupLocalVideo(new VideoCanvas(localRenderView, Constants.RENDER_MODE_HIDDEN, 0));
                    workerThread.preview(true, localRenderView, 0);
                    ELog.i("rtcclient", "....start joinChannel....");
                    // Joins with uid 0; the remote view is built later, in onUserJoined.
                    workerThread.joinChannel(channelId, viewToken, 0);


                    socket.emit("speak_enter", videosize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // 自己的服务器渲染信息流界面
            if (speakMode == SELF) {
                // Reset on each acceptance so that candidates buffered in an earlier session are
                // not replayed.
                remoteDescriptionSet = false;
                pendingIceCandidates.clear();

                // SELF mode falls back to 640x480, unlike the AGORA default above.
                String videosize = "640x480";
                try {
                    JSONObject jsonObject = new JSONObject(args[0].toString());
                    videosize = jsonObject.getString("videosize");
                } catch (JSONException e) {
                    Log.e("rtcclient", e.getLocalizedMessage());
                }

                // An audiovideo session needs a local video source; without one the method stops
                // before speak_enter is sent.
                if(connectType.getType().equals("audiovideo") && videoSource == null){
                    Log.e("rtcclient", "localVideoSource == null");
                    return;
                }

                // speak_enter is sent before the listener hears about it; the peer list that
                // follows then drives offer creation.
                socket.emit("speak_enter", videosize);
                String[] split = videosize.split("x");
                if (listener != null) {
                    ELog.i("rtcclient", "通知对端和用户进入连麦，连麦中.....");
                    if(rendererView != null && connectType == RtcConnectType.AUDIOVIDEO){
                        rendererView.setVideoSize(Integer.parseInt(split[0]),Integer.parseInt(split[1]));
                    }
                    // In SELF mode the UI is told to enter speaking on acceptance, with the second
                    // flag always false.
                    listener.onEnterSpeak(connectType == RtcConnectType.AUDIOVIDEO,false, videosize);
                }
            }

        }
    };

    // 第三方服务器连麦相关
    private String channelId;
    /**
     * Non-null only between startWorkerThread and disConnectSpeak in AGORA mode.
     */
    private WorkerThread workerThread;
    private String viewToken = "";
    private String appId = "";

    /**
     * The do/while(false) block only serves as a break target: it returns true after creating a
     * worker and waiting for it, and false when a worker already exists.
     */
    private boolean startWorkerThread(String appId) {
        do {
            if (workerThread != null)
                break;

            workerThread = new WorkerThread(context, appId, connectType, agoraEventHandler);
            workerThread.start();

            workerThread.waitForReady();
            return true;
        } while (false);
        return false;
    }

    private IRtcEngineEventHandler agoraEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onError(int err) {
            super.onError(err);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            super.onJoinChannelSuccess(channel, uid, elapsed);
            // The join time is the base for the first-local-frame latency logged below.
            joinTime = System.currentTimeMillis();
            ELog.i("rtcclient", ".....join success.....");
        }

        /**
         * 对方的视频渲染回调
         *
         * @param uid 用户id
         * @param width 视频宽度
         * @param height 视频高度
         */
        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            // In AGORA mode the UI enters speaking on the first remote frame, with the real size,
            // for example 640 and 360 give "640x360".
            if (listener != null) {
                ELog.i("rtcclient", "FirstRemoteVideoFrame:通知对端和用户进入连麦，连麦中...");
                // videosize
                String resolution = width + "x" + height;
                listener.onEnterSpeak(connectType == RtcConnectType.AUDIOVIDEO, false, resolution);
            }
        }

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            super.onFirstLocalVideoFrame(width, height, elapsed);
            ELog.i("rtcclient", "onFirstLocalVideoFrame:firstLocalFrameTime:" + (System.currentTimeMillis() - joinTime));
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            ELog.i("rtcclient", ".....on userJoined....");

            //setup remote
            if (rendererView == null)
                return;

            // The view is built on the view's thread, and workerThread is checked again there
            // because a hang-up may have cleared it in between.
            rendererView.post(new Runnable() {
                @Override
                public void run() {
                    if (workerThread != null) {
                        remoteView = RtcEngine.CreateRendererView(context);
                        rendererView.addView(remoteView, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                        );
                        ELog.i("rtcclient", "width:" + remoteView.getWidth() + " height:" + remoteView.getHeight());
                        workerThread.getRtcEngine().setupRemoteVideo(new VideoCanvas(remoteView, 2, uid));
                    }
                }
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            super.onUserOffline(uid, reason);
            // A remote user going offline or a lost connection ends the session, including the
            // hang-up emit to the server.
            disConnectSpeak();
        }

        @Override
        public void onConnectionLost() {
            super.onConnectionLost();
            disConnectSpeak();
        }
    };


    public Emitter.Listener onSpeakPeerList = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (speakMode == SELF) {
                // The timeout is armed on the calling thread, while the list is parsed on the
                // executor, after initIceServers has run.
                startConnectTimeout();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray playerArray = new JSONArray(args[0].toString());
                            for (int i = 0; i < playerArray.length(); i++) {
                                JSONObject jsonObject = playerArray.getJSONObject(i);
                                // A missing isMainSpeaker throws, and the catch then drops the
                                // rest of the list.
                                boolean isMainSpeaker = jsonObject.getBoolean("isMainSpeaker");
                                // peerId is overwritten for each parsed entry, so when nothing
                                // matches it holds the last entry's id.
                                parsePeerInfo(jsonObject);
                                // The viewer's own entry is skipped; the first other entry that is
                                // the main speaker with role publisher or host gets the single
                                // offer, and only the types audio and audiovideo can match.
                                if (!peerId.equals(viewer.getId())) {
                                    if ("audiovideo".equals(connectType.getType()) && (peerRole.equals("publisher")
                                            || peerRole.equals("host")) && isMainSpeaker) {
                                        createOffer();
                                        break;
                                    } else if ("audio".equals(connectType.getType()) && (peerRole.equals("publisher")
                                            || peerRole.equals("host")) && isMainSpeaker) {
                                        createOffer();
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.e("rtcclient", e.getLocalizedMessage());
                        }

                    }
                });
            }
        }
    };

    public Emitter.Listener onSpeakMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // Handled on the executor so that answers and candidates are applied after createOffer
            // and in arrival order.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(args[0].toString());
                        String event = jsonObject.getString("event");
                        // The value is not used, but a message without fromid throws and is
                        // dropped.
                        jsonObject.getString("fromid");

                        // An empty event means an ICE candidate and "answer" means the remote SDP;
                        // an "offer" event is accepted and ignored.
                        if ("answer".equals(event)) {
                            // This requires peerConnection to exist already, which holds once
                            // createOffer has run for this session.
                            peerConnection.setRemoteDescription(sdpObserver, buildSessionDescription(event, jsonObject));
                            // The flag is set as soon as the call is issued, without waiting for
                            // onSetSuccess.
                            remoteDescriptionSet = true;

                            // Buffered candidates are replayed in arrival order; the list itself
                            // is cleared only on the next acceptance.
                            if (pendingIceCandidates.size() > 0) {
                                Log.e("RTC", "处理了SDP数据后，发现有缓存的ICE数据，开始处理之前缓存的ICE数据");
                                for (JSONObject iceData : pendingIceCandidates) {
                                    String sdpMid = iceData.getString("sdpMid");
                                    int sdpMLineIndex = iceData.getInt("sdpMLineIndex");
                                    String candidate = iceData.getString("candidate");
                                    IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                                    peerConnection.addIceCandidate(iceCandidate);
                                }
                            }

                        } else if ("".equals(event)) {
                            if (remoteDescriptionSet) {
                                Log.e("RTC", "处理ICE数据");
                                JSONObject data = new JSONObject(jsonObject.getString("data"));
                                String sdpMid = data.getString("sdpMid");
                                int sdpMLineIndex = data.getInt("sdpMLineIndex");
                                String candidate = data.getString("candidate");
                                IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                                peerConnection.addIceCandidate(iceCandidate);
                            } else {
                                Log.e("RTC", "还没收到收到SDP数据，就获取到ICE数据，进行缓存操作");
                                // The nested data string is stored parsed, in the same shape that
                                // the replay loop reads.
                                pendingIceCandidates.add(new JSONObject(jsonObject.getString("data")));
                            }
                        } else if ("offer".equals(event)) {

                        }
                    } catch (JSONException e) {
                        Log.e("rtcclient", "JSON:" + e.getMessage());
                    }
                }
            });
        }
    };

    /**
     * 自己的服务器发出结束连麦
     */
    public Emitter.Listener onSpeakDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject jsonObject = new JSONObject(args[0].toString());
                String disconnectid = jsonObject.getString("disconnectid");
                // Acts only when the disconnect names this viewer or the current peer, and
                // releases media without sending a hang-up.
                if (disconnectid.equals(viewer.getId()) || disconnectid.equals(peerId)) {
                    isSpeaking = false;
                    releaseAsync();
                    if (listener != null) {
                        listener.onDisconnectSpeak();
                    }
                }
            } catch (JSONException e) {
                Log.e("rtcclient", e.getLocalizedMessage());
            }
        }
    };

    /**
     * 第三方服务器结束连麦
     */
    public Emitter.Listener onSpeakDisconnectThird = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject jsonObject = new JSONObject(args[0].toString());
                String disconnectid = jsonObject.getString("disconnectid");
                if (disconnectid.equals(viewer.getId()) || disconnectid.equals(peerId)) {
                    isSpeaking = false;
                    // disConnectSpeak reports onDisconnectSpeak itself.
                    disConnectSpeak();
                }
            } catch (JSONException e) {
                Log.e("rtcclient", e.getLocalizedMessage());
            }
        }
    };

    /**
     * Reads pairs of uppercase hex digits as bytes, for example "4142" gives bytes 0x41 and 0x42,
     * that is "AB"; a trailing odd character is dropped, and the bytes are read in the platform
     * default charset.
     */
    public String hexStr2Str(String hexStr) {
        String hexDigits = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        int iterations = hexStr.length() / 2, i, pos;
        byte[] bytes = new byte[iterations];
        for (i = 0; i < iterations; i++) {
            pos = i * 2;
            bytes[i] = (byte) (hexDigits.indexOf(hexs[pos]) * 16 + hexDigits.indexOf(hexs[pos + 1]));
        }
        return new String(bytes);
    }

    /**
     * The SDP type comes from the message's event string, and the SDP text from its nested data.
     */
    private SessionDescription buildSessionDescription(String type, JSONObject jsonObject) throws JSONException {
        JSONObject sdpJsonObject = new JSONObject(jsonObject.getString("data"));
        // An answer in the offer's own shape {"type","sdp"} carries the SDP text in "sdp".
        if (sdpJsonObject.has("sdp")) {
            return new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpJsonObject.getString("sdp"));
        }
        String sdpStr = sdpJsonObject.toString();
        // Otherwise the object is re-serialised and cut from two characters after the first colon
        // to two before the end, so it must hold exactly one string member. Example:
        // {"answer":"v=0\r\nm=audio"} yields v=0\r\nm=audio with the escapes still literal.
        int start=sdpStr.indexOf(":") + 2;
        int end = sdpStr.length()-2;
        sdpStr = sdpStr.substring(start, end);
        // Turns the literal backslash sequences left by the cut into real CRLF line breaks and
        // plain slashes.
        sdpStr = sdpStr.replaceAll("\\\\r\\\\n", "\r\n");
        sdpStr = sdpStr.replaceAll("\\\\/", "/");
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdpStr);
    }

    /**
     * 移除媒体流
     */
    private void removeMedia() {

        // The peer connection is closed first, then the audio source, the capturer and the video
        // source; each field is nulled, so a second call does nothing.
        closePeerConnection();

        Log.d("rtcclient", "Closing audio source.");
        if (this.audioSource != null) {
            this.audioSource.dispose();
            this.audioSource = null;
        }

        Log.d("rtcclient", "Stopping capture.");
        if (this.videoCapturer != null) {
            try {
                // An interruption is rethrown unchecked, so the remaining steps of this call are
                // skipped.
                this.videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            this.videoCapturer.dispose();
            this.videoCapturer = null;
        }

        Log.d("rtcclient", "Closing video source.");
        if (this.videoSource != null) {
            this.videoSource.dispose();
            this.videoSource = null;
        }

        Log.d("rtcclient", "Closing peerConnection connection factory.");

    }

    /**
     * Queued rather than run directly, so release waits behind any pending offer or signalling
     * task on the same thread.
     */
    private void releaseAsync() {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                removeMedia();
            }
        });
    }

    private void closePeerConnection() {
        if (this.peerConnection != null) {
            this.peerConnection.dispose();
            this.peerConnection = null;
        }
    }

    // 解析远端数据
    private void parsePeerInfo(JSONObject jsonObject) throws JSONException {
        Log.d("rtcclient", jsonObject.toString());
        // A signalling message, one with a data key, names the peer by fromid and fromrole, while
        // a peer-list entry uses id and role; the name fields are only read so that a missing one
        // throws.
        if (jsonObject.has("data")) {
            peerId = jsonObject.getString("fromid");
            jsonObject.getString("fromname");
            peerRole = jsonObject.getString("fromrole");
        } else {
            peerId = jsonObject.getString("id");
            jsonObject.getString("name");
            peerRole = jsonObject.getString("role");
        }
    }

    private void createLocalVideo() throws Exception {
        // The first front-facing camera is used (camera 0 on a device without one), and the
        // capturer is looked up by the name describeCamera builds.
        int front = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The scan runs from the highest index down, so the lowest front-facing index wins, for
        // example back 0, front 1, front 2 gives 1.
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? i : front;
        }
        this.videoCapturer = VideoCapturerAndroid.create(describeCamera(front), new CameraVideoCapturer.CameraEventsHandler() {
            @Override
            public void onCameraError(String errormsg) {
                if (listener != null)
                    listener.onSpeakError(new Exception("摄像头打开失败"));
            }

            @Override
            public void onCameraDisconnected() {
                Log.e("rtcclient", "onCameraDisconnected");
            }

            @Override
            public void onCameraFreezed(String errorDescription) {
                Log.e("rtcclient", "onCameraFreezed" + errorDescription);
            }

            @Override
            public void onCameraOpening(String cameraName) {
                Log.e("rtcclient", "onCameraOpening" + cameraName);
            }

            @Override
            public void onFirstFrameAvailable() {
                Log.d("rtcclient", "onFirstFrameAvailable");
            }

            @Override
            public void onCameraClosed() {
                Log.d("rtcclient", "onCameraClosed");
            }
        });

        if(this.videoCapturer == null){
            Log.e("rtcclient", "videoCapturerAndroid = null");
        }

        // The source is created from the capturer before capture starts.
        this.videoSource = this.peerConnectionFactory.createVideoSource(videoCapturer);
        // 设置摄像头分辨率
        List<CameraEnumerationAndroid.CaptureFormat> supportedFormats = new Camera1Enumerator().getSupportedFormats(describeCamera(front));
        // The first supported format sets the capture size, for example 1280x720 gives
        // startCapture(1280, 720, 30) and onCameraOpen(1280, 720); an empty list throws to
        // startRtcConnect.
        videoHeight = supportedFormats.get(0).height;
        videoWidth = supportedFormats.get(0).width;
        videoCapturer.startCapture(videoWidth, videoHeight, 30);

        if(this.videoSource == null){
            Log.e("rtcclient", "localVideoSource = null");
        }
        this.localVideoTrack = this.peerConnectionFactory.createVideoTrack("ARDAMSv0", videoSource);
        this.localVideoTrack.setEnabled(true);
        // Local frames go to localRenderView, scaled to fill it.
        this.localRenderer = new VideoRenderer(localRenderView);
        this.localVideoTrack.addRenderer(localRenderer);
        this.localRenderView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // Added to localStream so that the addStream call in createOffer sends the video along.
        this.localStream.addTrack(this.localVideoTrack);
    }

    private VideoTrack localVideoTrack;


    private String describeCamera(int position) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(position, cameraInfo);
        // The name takes the form "Camera 1, Facing front, Orientation 270" and is used both to
        // create the capturer and to query its formats.
        return "Camera " + position + ", Facing " +
                (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back") +
                ", Orientation " + cameraInfo.orientation;
    }

    /**
     * Media release is always queued; the hang-up and onDisconnectSpeak follow only while
     * speaking, and the extra release in disConnectSpeak then finds everything already nulled.
     */
    public void dispose() {
        releaseAsync();
        if(isSpeaking) {
            isSpeaking = false;
            disConnectSpeak();
        }
    }

}
