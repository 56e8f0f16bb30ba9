// Stand-in for Agora's io.agora.rtc.RtcEngine (native Agora RTC SDK), at signalling level: one engine per process;
// joinChannel answers onJoinChannelSuccess, then the channel's broadcaster (a uid derived from the channel name)
// joins (onUserJoined); setupRemoteVideo for that uid gives onFirstRemoteVideoFrame at the encoder size, startPreview
// with a local canvas gives onFirstLocalVideoFrame; leaveChannel answers onLeaveChannel. Callbacks run on the main
// Looper. Renderer views are plain SurfaceViews; no media is captured or sent.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {
    /** Agora's ERR_INVALID_ARGUMENT and ERR_REFUSED. */
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_REFUSED = -5;

    private static RtcEngine instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String appId;
    private final IRtcEngineEventHandler eventHandler;
    private int channelProfile;
    private int clientRole = Constants.CLIENT_ROLE_BROADCASTER;
    private boolean videoEnabled;
    private VideoEncoderConfiguration.VideoDimensions dimensions = new VideoEncoderConfiguration.VideoDimensions(640, 360);
    private VideoCanvas localCanvas;
    private boolean previewing;
    private boolean localFrameReported;
    private String channel;
    private int uid;
    private int remoteUid;
    private boolean remoteFrameReported;
    private long joinedAt;

    private RtcEngine(Context context, String appId, IRtcEngineEventHandler eventHandler) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.eventHandler = eventHandler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        if (instance == null) {
            instance = new RtcEngine(context, appId, handler);
        }
        return instance;
    }

    /** Leaves the channel without callbacks and frees the engine. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.handler.removeCallbacksAndMessages(null);
            instance.channel = null;
            instance = null;
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public synchronized int setChannelProfile(int profile) {
        if (channel != null) {
            return ERR_REFUSED;
        }
        channelProfile = profile;
        return 0;
    }

    /**
     * The role is only stored and is read nowhere here, while Agora applies a role change to the
     * channel and reports it through onClientRoleChanged.
     */
    public synchronized int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    public synchronized int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    public synchronized int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    /** No media is sent here, so there is no local stream to stop. */
    public synchronized int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    /**
     * Only the dimensions are kept, and frame rate, bitrate and orientation are ignored, while
     * Agora encodes with all of them.
     */
    public synchronized int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        if (config == null || config.dimensions == null) {
            return ERR_INVALID_ARGUMENT;
        }
        dimensions = config.dimensions;
        return 0;
    }

    public synchronized int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        reportLocalFrame();
        return 0;
    }

    /**
     * The first remote frame is reported at this engine's own encoder size, while Agora reports
     * the size of the frame decoded from the remote user.
     */
    public synchronized int setupRemoteVideo(VideoCanvas canvas) {
        if (canvas != null && canvas.view != null && channel != null && canvas.uid == remoteUid
                && videoEnabled && !remoteFrameReported) {
            remoteFrameReported = true;
            final int w = dimensions.width;
            final int h = dimensions.height;
            final int remote = remoteUid;
            post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onFirstRemoteVideoFrame(remote, w, h, elapsed());
                }
            });
        }
        return 0;
    }

    public synchronized int startPreview() {
        previewing = true;
        reportLocalFrame();
        return 0;
    }

    private void reportLocalFrame() {
        if (previewing && videoEnabled && localCanvas != null && localCanvas.view != null && !localFrameReported) {
            localFrameReported = true;
            final int w = dimensions.width;
            final int h = dimensions.height;
            post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onFirstLocalVideoFrame(w, h, elapsed());
                }
            });
        }
    }

    /** @param optionalUid 0: the engine assigns one */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return ERR_REFUSED;
        }
        channel = channelName;
        joinedAt = SystemClock.uptimeMillis();
        remoteUid = (channelName.hashCode() & 0x7fffffff) | 1;
        uid = optionalUid != 0 ? optionalUid : (int) ((appId.hashCode() ^ joinedAt) & 0x7ffffffe) + 2;
        remoteFrameReported = false;
        final int joinedUid = uid;
        final int remote = remoteUid;
        post(new Runnable() {
            @Override
            public void run() {
                eventHandler.onJoinChannelSuccess(channelName, joinedUid, elapsed());
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                eventHandler.onUserJoined(remote, elapsed());
            }
        });
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((SystemClock.uptimeMillis() - joinedAt) / 1000);
        channel = null;
        remoteFrameReported = false;
        handler.removeCallbacksAndMessages(null);
        post(new Runnable() {
            @Override
            public void run() {
                eventHandler.onLeaveChannel(stats);
            }
        });
        return 0;
    }

    private synchronized int elapsed() {
        return (int) (SystemClock.uptimeMillis() - joinedAt);
    }

    private void post(Runnable callback) {
        if (eventHandler != null) {
            handler.post(callback);
        }
    }
}
