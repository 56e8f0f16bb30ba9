package com.bokecc.sdk.mobile.live;

import static com.bokecc.sdk.mobile.live.LiveRec.admin;
import static com.bokecc.sdk.mobile.live.LiveRec.emit;
import static com.bokecc.sdk.mobile.live.LiveRec.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.View;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.rtc.CCRTCRender;
import com.bokecc.sdk.mobile.live.rtc.RtcClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.SurfaceViewRenderer;


/**
 * Mic co-hosting through DWLive against the stub server: the viewer's side runs RtcClient over the
 * WebRTC (SELF) and Agora stand-ins, the teacher's side is played by the server's /admin/speak.
 * ROOM0001 is live during these tests, so its teacher PUB0001 is the main speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtcTest {

    static final String ROOM = "ROOM0001";

    Application app;
    LiveRec rec;
    LiveRec rtc;
    DWLive live;
    Viewer viewer;
    CCRTCRender remote;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LiveRec.resetEngine();
        DWLiveEngine.init(app);
        live = DWLive.getInstance();
        rec = new LiveRec();
        rtc = new LiveRec();
        admin("live?room=" + ROOM + "&status=0", "");
        // the device: a back camera 0 and a front camera 1
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            camera.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(facing, camera);
        }
    }

    @After
    public void tearDown() {
        live.stop();
        live.onDestroy();
        admin("live?room=" + ROOM + "&status=1", "");
    }

    /** Joins the room with the co-hosting views set, then the teacher allows speaking (roomSetting). */
    void join(String roomSetting) throws Exception {
        LoginInfo info = new LoginInfo();
        info.setRoomId(ROOM);
        info.setUserId("YOUR_USER_ID");
        info.setViewerName("Rtc " + Long.toHexString(System.nanoTime()));
        live.setDWLiveLoginParams(rec.as(DWLiveLoginListener.class), info);
        live.startLogin();
        viewer = (Viewer) rec.await("onLogin")[1];
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        remote = new CCRTCRender(activity);
        activity.setContentView(remote);
        live.setDWLivePlayParams(rec.as(DWLiveListener.class), app, null, new DWLivePlayer(app));
        live.setRtcClientParameters(rtc.as(RtcClient.RtcClientListener.class), new SurfaceViewRenderer(activity), remote);
        live.start(new Surface(new SurfaceTexture(0)));
        rec.await("onInitFinished");
        events("", true);
        emit(ROOM, "room_setting", roomSetting);
        rtc.awaitArg("onAllowSpeakStatus", true);
    }

    /** What this viewer emitted on the room's socket (events named event, or all with ""), oldest first. */
    JSONArray events(String event, boolean clear) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = new JSONArray(admin("events?room=" + ROOM + (clear ? "&clear=1" : ""), null));
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (viewer.getId().equals(e.optString("viewerId")) && (event.isEmpty() || event.equals(e.getString("event")))) {
                out.put(e);
            }
        }
        return out;
    }

    /** Waits (at most 15 s) until this viewer has emitted event count times; returns them. */
    JSONArray awaitEvents(String event, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; pump(50)) {
            if (events(event, false).length() >= count) {
                return events(event, false);
            }
        }
        throw new AssertionError("no " + event + " from the viewer; it sent " + events("", false));
    }

    String speak(String action, String mode) {
        return admin("speak?room=" + ROOM + "&viewer=" + viewer.getId() + "&action=" + action + (mode == null ? "" : "&mode=" + mode), "");
    }

    @Test
    public void selfAudioVideoApplyAcceptOfferAnswerAndHangUp() throws Exception {
        join("{\"allow_speak_interaction\":true}");
        live.startRtcConnect();
        Object[] camera = rtc.await("onCameraOpen");
        assertTrue((int) camera[0] > 0 && (int) camera[1] > 0);
        assertEquals("audiovideo", awaitEvents("request_speak", 1).getJSONObject(0).getJSONObject("data").getString("type"));
        assertEquals(1, new JSONObject(admin("speak?room=" + ROOM, null)).getJSONArray("speakRequests").length());

        speak("accept", null);
        Object[] enter = rtc.await("onEnterSpeak");
        assertEquals("true false 640x360", enter[0] + " " + enter[1] + " " + enter[2]);
        assertEquals("640x360", awaitEvents("speak_enter", 1).getJSONObject(0).getString("data"));
        // the remote video is fitted to the teacher's 16:9 picture
        pump(100);
        View video = remote.getChildAt(0);
        assertEquals(remote.getWidth(), video.getWidth());
        assertEquals(remote.getWidth() * 360 / 640, video.getHeight());

        // the peer list follows speak_enter: an offer to the main speaker and this side's ICE candidates
        // (gathered on the signaling thread, so they may go out before the offer)
        JSONArray sent = awaitEvents("speak_message", 3);
        JSONObject offer = sent.getJSONObject(0).getJSONObject("data");
        JSONObject candidate = sent.getJSONObject(1).getJSONObject("data");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject data = sent.getJSONObject(i).getJSONObject("data");
            if (data.getString("event").equals("offer")) {
                offer = data;
            } else {
                candidate = data;
            }
        }
        assertEquals("offer PUB0001 audiovideo", offer.getString("event") + " " + offer.getString("toid") + " " + offer.getString("type"));
        assertTrue(new JSONObject(offer.getString("data")).getString("sdp").contains("m=video"));
        assertEquals("", candidate.getString("event"));
        speak("candidate", null);
        speak("answer", null);
        // connected: the 30 s connect timeout does not hang up
        Thread.sleep(31000);
        pump(10);
        assertFalse(rtc.names().toString(), rtc.names().contains("onDisconnectSpeak"));
        assertTrue(RtcClient.isSpeaking);

        live.disConnectSpeak();
        rtc.await("onDisconnectSpeak");
        awaitEvents("hangup_interaction", 1);
        pump(500);
        assertFalse(rtc.names().contains("onDisconnectSpeak"));
        assertEquals(0, new JSONObject(admin("speak?room=" + ROOM, null)).getJSONArray("speaking").length());
    }

    @Test
    public void audioApplyCancelNoSocketAndTimeout() throws Exception {
        join("{\"allow_speak_interaction\":true}");
        live.startVoiceRTCConnect();
        assertEquals("audio", awaitEvents("request_speak", 1).getJSONObject(0).getJSONObject("data").getString("type"));
        speak("accept", null);
        Object[] enter = rtc.await("onEnterSpeak");
        assertEquals(false, enter[0]);
        live.disConnectSpeak();
        rtc.await("onDisconnectSpeak");
        // the media is released on RtcClient's executor after the ICE work queued there: let it end before applying again
        Thread.sleep(500);

        // a cancelled request is withdrawn on the server and no longer counts as speaking
        live.startRtcConnect();
        awaitEvents("request_speak", 2);
        live.disConnectApplySpeak();
        awaitEvents("cancel_request_speak", 1);
        assertFalse(RtcClient.isSpeaking);
        assertEquals(0, new JSONObject(admin("speak?room=" + ROOM, null)).getJSONArray("speakRequests").length());

        // a request the teacher leaves unanswered ends after 60 s, hung up on the server
        events("", true);
        live.startVoiceRTCConnect();
        awaitEvents("request_speak", 1);
        Thread.sleep(61000);
        rtc.await("onDisconnectSpeak");
        awaitEvents("hangup_interaction", 1);
        pump(500);
        assertFalse(rtc.names().contains("onDisconnectSpeak"));

        // no socket: the error goes to the listener
        live.stop();
        rtc.calls.clear();
        live.startRtcConnect();
        assertTrue(rtc.await("onSpeakError")[0] instanceof DWLiveException);
    }

    @Test
    public void agoraAcceptJoinFirstFrameAndServerDisconnect() throws Exception {
        join("{\"allow_speak_interaction\":false,\"allow_speak_third_party\":{\"provider\":\"agora\",\"status\":\"true\"}}");
        live.startRtcConnect();
        awaitEvents("request_speak", 1);
        assertFalse(rtc.names().contains("onCameraOpen"));

        JSONObject accept = new JSONObject(speak("accept", "agora"));
        assertTrue(accept.getString("appId").matches("[0-9A-F]+"));
        assertEquals("640x360", awaitEvents("speak_enter", 1).getJSONObject(0).getString("data"));
        // entered at the teacher's first video frame, shown in a view added to the remote render
        Object[] enter = rtc.await("onEnterSpeak");
        assertEquals("true false 640x360", enter[0] + " " + enter[1] + " " + enter[2]);
        assertEquals(2, remote.getChildCount());

        speak("disconnect", "agora");
        rtc.await("onDisconnectSpeak");
        pump(500);
        assertFalse(rtc.names().contains("onDisconnectSpeak"));
        assertEquals(1, remote.getChildCount());

        // a voice call enters at the teacher's first video frame too, and the viewer hangs up
        live.startVoiceRTCConnect();
        assertEquals("audio", awaitEvents("request_speak", 2).getJSONObject(1).getJSONObject("data").getString("type"));
        speak("accept", "agora");
        enter = rtc.await("onEnterSpeak");
        assertEquals("false false 640x360", enter[0] + " " + enter[1] + " " + enter[2]);
        live.disConnectSpeak();
        rtc.await("onDisconnectSpeak");
        awaitEvents("hangup_interaction_third_party", 1);
    }
}
