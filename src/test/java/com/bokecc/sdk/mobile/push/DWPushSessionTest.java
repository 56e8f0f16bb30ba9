/*
 * Drives the publisher's DWPushSession against the stub server: login and node lists, an RTMP push
 * with recording and effects, chat and custom events, and host mode. Every listener callback is
 * recorded as text in seen. login and start wait on the main looper through waitFor until the
 * expected callbacks appear. pushLive, heartbeats, statusOf and liveOf read the server's side
 * through its admin call and the viewer's play call. Cameras are registered before each test, and
 * tearDown destroys whatever session the test left.
 */
package com.bokecc.sdk.mobile.push;

import static com.bokecc.sdk.mobile.push.PushTestSupport.addCameras;
import static com.bokecc.sdk.mobile.push.PushTestSupport.emit;
import static com.bokecc.sdk.mobile.push.PushTestSupport.play;
import static com.bokecc.sdk.mobile.push.PushTestSupport.push;
import static com.bokecc.sdk.mobile.push.PushTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bokecc.sdk.mobile.push.chat.exception.ChatMsgIllegalException;
import com.bokecc.sdk.mobile.push.chat.listener.OnChatMsgListener;
import com.bokecc.sdk.mobile.push.chat.model.ChatMsg;
import com.bokecc.sdk.mobile.push.chat.model.ChatUser;
import com.bokecc.sdk.mobile.push.core.DWPushConfig;
import com.bokecc.sdk.mobile.push.core.DWPushSession;
import com.bokecc.sdk.mobile.push.core.listener.DWOnPushStatusListener;
import com.bokecc.sdk.mobile.push.core.listener.OnHostModeListener;
import com.bokecc.sdk.mobile.push.core.listener.OnLoginStatusListener;
import com.bokecc.sdk.mobile.push.entity.LiveCurrentInfo;
import com.bokecc.sdk.mobile.push.entity.SpeedRtmpNode;
import com.bokecc.sdk.mobile.push.exception.DWPushException;
import com.bokecc.sdk.mobile.push.view.DWTextureView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The publisher's jobs through DWPushSession against the stub server (publisher PUB0001 of ROOM0001). */
@RunWith(RobolectricTestRunner.class)
public class DWPushSessionTest {

    /** Every callback the session makes, as text. */
    final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * Set by login from the singleton. A test that destroys the session itself sets this to null,
     * so tearDown skips it.
     */
    DWPushSession session;

    @Before
    public void setUp() {
        // Registers back camera 0 and front camera 1, which the config's cameraType and
        // switchCamera rely on.
        addCameras();
    }

    @After
    public void tearDown() {
        // Null only when the test already destroyed the session itself.
        if (session != null) session.onDestory();
    }

    /**
     * Prefix match over every recorded callback: saw("count ") matches "count 3", for example.
     */
    boolean saw(String prefix) {
        for (String s : seen) if (s.startsWith(prefix)) return true;
        return false;
    }

    OnLoginStatusListener loginListener() {
        return new OnLoginStatusListener() {
            @Override
            public void failed(DWPushException e) {
                // Records the exception's code and message, so a wrong password shows up as
                // "failed 4 密码错误".
                seen.add("failed " + e.getCode() + " " + e.getMessage());
            }

            @Override
            public void successed() {
                seen.add("successed");
            }
        };
    }

    DWOnPushStatusListener statusListener() {
        return new DWOnPushStatusListener() {
            public void onFailed(String msg) { seen.add("onFailed " + msg); }
            public void onSuccessed() { seen.add("onSuccessed"); }
            public void onDisconnected() { seen.add("onDisconnected"); }
            public void onClosed(int action) { seen.add("onClosed " + action); }
            public void onReconnect() { seen.add("onReconnect"); }
            public void onConfigMessage(String liveId) { seen.add("onConfigMessage " + liveId); }
            // Only freeBufferPercent is kept; tests just check that some onCurrentInfo arrived.
            public void onCurrentInfo(LiveCurrentInfo info) { seen.add("onCurrentInfo " + info.freeBufferPercent); }
        };
    }

    DWPushSession login(String room, String password) throws Exception {
        session = DWPushSession.getInstance();
        // The session is the singleton, so consecutive logins in one test reuse the same object.
        session.login("YOUR_USER_ID", room, "Teacher", password, loginListener());
        // Waits up to 30 s for either outcome without asserting which one arrived; callers inspect
        // seen.
        waitFor("login", 30000, () -> saw("successed") || saw("failed"));
        return session;
    }

    /** prepare + start on a preview whose surface comes up, until the RTMP push is running. */
    String start(DWPushSession session, DWPushConfig config) throws Exception {
        DWTextureView view = new DWTextureView(RuntimeEnvironment.getApplication());
        session.setTextureView(view);
        assertTrue(session.prepare(config));
        // The surface never becomes available on its own here, so the test fires the listener's
        // callback with a 360x640 texture.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 640);
        session.start(config, statusListener());
        // The message shows seen as it was at call time, which helps when the wait times out.
        waitFor("push " + seen, 15000, () -> saw("onSuccessed") || saw("onFailed"));
        assertFalse(seen.toString(), saw("onFailed"));
        // The live id is taken from the first onConfigMessage callback; if there is none, the
        // start counts as failed.
        for (String s : seen) if (s.startsWith("onConfigMessage ")) return s.substring("onConfigMessage ".length());
        throw new AssertionError("no live id: " + seen);
    }

    static DWPushConfig config() {
        // The server later reports this push as bitrate "400" and resolution "720*1280", and
        // rtmpNodeIndex 0 selects node N1.
        return new DWPushConfig.DWPushConfigBuilder().fps(20).bitrate(400).orientation(1).cameraType(1).videoResolution(2).rtmpNodeIndex(0).build();
    }

    @Test
    public void loginTestsNodesAndRejectsWrongPassword() throws Exception {
        login("ROOM0001", "pushpass");
        // A good login produces exactly one callback and nothing else.
        assertEquals("[successed]", seen.toString());
        // primary nodes: N1 and the HTTP DNS answer for N2; then the spare N3, numbered on
        List<SpeedRtmpNode> all = session.getAllRtmpNodes();
        // getRtmpNodes holds only the 2 primary nodes, while getAllRtmpNodes adds the spare at
        // index 2.
        assertEquals(2, session.getRtmpNodes().size());
        assertEquals(3, all.size());
        assertEquals("智能解析线路.0", all.get(1).getDesc());
        assertEquals("备用线路", all.get(2).getDesc());
        assertEquals(2, all.get(2).getIndex());
        // The recommended index must point at a node that is both flagged recommended and
        // complete.
        assertTrue(all.get(session.getRecommendIndex()).isRecommend());
        assertTrue(all.get(session.getRecommendIndex()).isComplete());
        assertEquals("PUB0001", session.getUserId());
        assertEquals("Stub live class", session.getLiveRoomName());
        assertEquals(1000, session.getMaxBitrate());

        seen.clear();
        login("ROOM0001", "wrong");
        assertEquals("[failed 4 密码错误]", seen.toString());
        try {
            // An empty name is rejected synchronously with code 2, by exception rather than
            // through the listener.
            DWPushSession.getInstance().login("YOUR_USER_ID", "ROOM0001", "", "pushpass", loginListener());
            fail();
        } catch (DWPushException e) {
            assertEquals(2, e.getCode());
        }
    }

    @Test
    public void pushPauseResumeRecordEffectsAndStop() throws Exception {
        login("ROOM0001", "pushpass");
        String liveId = start(session, config());
        assertTrue(seen.contains("onConfigMessage " + liveId));
        // The server marks the push "started" asynchronously, so the test polls before reading the
        // details.
        waitFor("live started", 5000, () -> "started".equals(pushLive("ROOM0001").optString("status")));
        JSONObject live = pushLive("ROOM0001");
        assertEquals("N1", live.getString("nodeId"));
        assertEquals("400", live.getString("bitrate"));
        assertEquals("720*1280", live.getString("resolution"));
        // The viewer's play call must report the room live (status 0) with the same live id the
        // publisher got.
        waitFor("viewer sees the room live", 5000, () -> liveOf("ROOM0001", liveId));
        waitFor("heartbeat", 5000, () -> heartbeats("ROOM0001") > 0);
        // The first onCurrentInfo may take up to 15 s to arrive.
        waitFor("current info", 15000, () -> saw("onCurrentInfo "));

        // recording: auto-started with the live (manuallyRecordMode 0)
        record(session, "pause", true, DWPushSession.RecordState.PAUSE);
        // A second pause is reported as failed, and getRecordState then answers RECORDING.
        record(session, "pause", false, DWPushSession.RecordState.RECORDING);
        record(session, "resume", true, DWPushSession.RecordState.RECORDING);
        record(session, "stop", true, DWPushSession.RecordState.STOP);
        // After a stop, starting again returns to RECORDING.
        record(session, "start", true, DWPushSession.RecordState.RECORDING);

        // camera and effects
        assertTrue(session.switchCamera());
        assertTrue(session.toggleFlashlight());
        session.setBeautifulLevel(5, 6, 7);
        // A white level of 0 leaves the earlier 5 in place, as the getter below shows.
        session.setBeautifulLevel(0, 6, 7);
        assertEquals(5, session.getWhiteLevel());
        assertEquals(6, session.getSkinBlurLevel());
        assertEquals(7, session.getPinkLevel());
        session.closeBeauty();
        session.openBeauty();
        session.setIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new Rect(0, 0, 4, 4));
        session.removeWaterMark();
        session.updateVolume(5);
        assertEquals(5, session.getVolume());
        // A volume of 11 is answered with a volume of 1.
        session.updateVolume(11);
        assertEquals(1, session.getVolume());

        // pause drops the RTMP push (the room ends), resume pushes again; with the network lost while the
        // connection is being made, the pushing timeout (300 s) runs, not the first connection's 10 s one
        session.onPause();
        // statusOf 2 is the viewer-side status of a room that has ended; 0 is live.
        waitFor("room ends on pause", 5000, () -> statusOf("ROOM0001") == 2);
        seen.clear();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // Reports no active network while onResume makes its connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        session.onResume();
        // 16.5 s outlasts the 10 s first-connection timeout, so a failure would show that timeout
        // was used; the 300 s one cannot fire in that time.
        Thread.sleep(16500); // the connection result waits on the main looper meanwhile
        // The network is restored before the looper runs again, so the queued connection result
        // then goes ahead.
        shadowOf(manager).setActiveNetworkInfo(connected);
        waitFor("resumed", 10000, () -> saw("onSuccessed") && statusOf("ROOM0001") == 0);
        assertFalse(seen.toString(), saw("onFailed"));

        session.stop();
        session.setBeautifulLevel(4, 4, 4); // through the kept reference, after stop
        waitFor("stopped", 5000, () -> saw("onClosed 0"));
        waitFor("live ended", 5000, () -> "ended".equals(pushLive("ROOM0001").optString("status")) && statusOf("ROOM0001") == 2);
        // Counts beats after the close, then runs the looper 3.5 s and expects the count
        // unchanged.
        int beats = heartbeats("ROOM0001");
        PushTestSupport.run(3500);
        assertEquals("no heartbeat after stop", beats, heartbeats("ROOM0001"));
    }

    /**
     * Clears seen, calls the action and waits up to 5 s for its callback. It then checks for
     * exactly one callback with the expected success flag and the resulting record state. Any
     * action not matched by the cases goes to stopRecord.
     */
    void record(DWPushSession session, String action, boolean ok, DWPushSession.RecordState state) throws Exception {
        seen.clear();
        DWPushSession.RecordCallBack cb = (success, msg) -> seen.add("record " + success);
        switch (action) {
            case "start": session.startRecord(cb); break;
            case "pause": session.pauseRecord(cb); break;
            case "resume": session.resumeRecord(cb); break;
            default: session.stopRecord(cb); break;
        }
        waitFor("record " + action, 5000, () -> saw("record "));
        // The action name is the assertion message, so a failure names the step.
        assertEquals(action, "[record " + ok + "]", seen.toString());
        assertEquals(action, state, session.getRecordState());
    }

    @Test
    public void chatCustomMessageUserCountAndKickOut() throws Exception {
        login("ROOM0001", "pushpass");
        start(session, config());
        // Each listener records what it gets, so the assertions below can match on plain strings.
        session.setOnChatMsgListener(chatListener());
        session.setOnCustomMsgListener(msg -> seen.add("custom " + msg));
        session.setOnChatRoomListener(count -> seen.add("count " + count));
        session.setOnKickOutListener(() -> seen.add("kickout"));

        session.sendChatMsgToAll("hello class");
        // The session's own message comes back with self true and the login name Teacher as
        // sender.
        waitFor("own chat back", 5000, () -> seen.contains("public Teacher hello class true"));
        emit("ROOM0001", "chat_message", null, "{\"userid\":\"VIEWER0001\",\"username\":\"Zhang San\",\"userrole\":\"student\",\"useravatar\":\"\",\"msg\":\"hi\"}");
        waitFor("viewer chat", 5000, () -> seen.contains("public Zhang San hi false"));
        session.sendMsgToOne("VIEWER0001", "Zhang San", "see me");
        // Own private message echoes back as from PUB0001 to Zhang San, with self true.
        waitFor("own private back", 5000, () -> seen.contains("private PUB0001>Zhang San see me true"));
        // The payload carries no target user name, so the recorded line ends up as "VIEWER0001>
        // question false".
        emit("push/ROOM0001", "private_chat", null, "{\"fromuserid\":\"VIEWER0001\",\"fromusername\":\"Zhang San\",\"touserid\":\"PUB0001\",\"msg\":\"question\",\"time\":\"10:00:00\"}");
        waitFor("private from viewer", 5000, () -> seen.contains("private VIEWER0001> question false"));
        // Both the empty text and a 301-character one are rejected by ChatMsgIllegalException
        // before sending.
        for (String bad : new String[]{"", new String(new char[301]).replace('\0', 'x')}) {
            try {
                session.sendChatMsgToAll(bad);
                fail();
            } catch (ChatMsgIllegalException expected) {
                assertNotNull(expected.getMessage());
            }
        }
        // A custom message with empty text must produce no callback; the check at the end looks
        // for the exact string "custom ".
        emit("ROOM0001", "custom_message", null, "{\"value\":{\"message\":\"\"}}");
        emit("ROOM0001", "custom_message", null, "{\"value\":{\"message\":\"m1\"}}");
        // Two back-to-back count requests must yield a single count callback.
        session.getRoomUserCount();
        session.getRoomUserCount();
        // The kick_out event is addressed to this publisher's user id.
        emit("ROOM0001", "kick_out", "PUB0001", "{}");
        waitFor("custom, count, kick out", 5000, () -> seen.contains("custom m1") && saw("count ") && seen.contains("kickout"));
        assertFalse(seen.contains("custom "));
        assertEquals("one count per 5 s", 1, seen.stream().filter(s -> s.startsWith("count ")).count());
    }

    OnChatMsgListener chatListener() {
        return new OnChatMsgListener() {
            public void onReceivedPublic(ChatUser from, ChatMsg msg, boolean self) {
                // Records sender name, text and the self flag, e.g. "public Zhang San hi false".
                seen.add("public " + from.getUserName() + " " + msg.getMsg() + " " + self);
            }

            public void onReceivedPrivate(ChatUser from, ChatUser to, ChatMsg msg, boolean self) {
                // Records sender id and target name, so an empty target name shows as "VIEWER0001>
                // question false".
                seen.add("private " + from.getUserId() + ">" + to.getUserName() + " " + msg.getMsg() + " " + self);
            }

            public void onError(String error) {
                seen.add("error " + error);
            }
        };
    }

    @Test
    public void privateChatBeforeStartAndAfterDestroy() throws Exception {
        login("ROOM0001", "pushpass");
        session.setTextureView(new DWTextureView(RuntimeEnvironment.getApplication()));
        // The session is prepared but never started, to show private chat works before a push.
        assertTrue(session.prepare(config()));
        session.setOnChatMsgListener(chatListener());
        session.sendMsgToOne("VIEWER0001", "Zhang San", "before start");
        waitFor("own private back", 5000, () -> seen.contains("private PUB0001>Zhang San before start true"));
        session.onDestory();
        // After onDestory this call must not throw. session is then set to null so tearDown does
        // not destroy it again.
        session.sendMsgToOne("VIEWER0001", "Zhang San", "after destroy");
        session = null;
    }

    @Test
    public void hostModeCreatesPitPublishesAndFollowsEvents() throws Exception {
        // Turns host mode on for ROOM0002 on the server; the finally block turns it back off so
        // the room keeps its default for other runs.
        push("ROOM0002", "openHostMode=1");
        try {
            login("ROOM0002", "pushpass2");
            assertTrue(session.isOpenHostMode());
            session.setOnHostModeListener(new OnHostModeListener() {
                public void setMainSpeaker(boolean main) { seen.add("main " + main); }
                public void publishStream() { seen.add("publish"); }
                public void endStream() { seen.add("end"); }
            });
            start(session, config());
            // By the time start returns, the session has already reported itself as main speaker.
            assertTrue(seen.contains("main true"));
            session.setOnChatRoomListener(count -> seen.add("count " + count));
            // The count callback is used as the sign that the room's socket is connected.
            session.getRoomUserCount();
            waitFor("socket connected", 5000, () -> saw("count "));
            waitFor("pit published", 5000, () -> "1".equals(pushLive("ROOM0002").optString("publishingPit")));
            // Switching the stream to user "2" makes the session report that it is no longer main
            // speaker.
            emit("ROOM0002", "switch_stream", null, "{\"switchuserId\":\"2\"}");
            waitFor("not main", 5000, () -> seen.contains("main false"));
            emit("ROOM0002", "end_stream", null, "{}");
            emit("ROOM0002", "publish_stream", null, "{}");
            waitFor("end, publish", 5000, () -> seen.contains("end") && seen.contains("publish"));
        } finally {
            push("ROOM0002", "openHostMode=0");
        }
    }

    /**
     * The current live in the server's admin push answer; any failure becomes an AssertionError.
     */
    static JSONObject pushLive(String room) {
        try {
            return push(room, null).optJSONObject("pushLive");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int heartbeats(String room) {
        // optInt answers 0 when the server has no heartbeat count yet.
        return pushLive(room).optInt("heartbeats");
    }

    static int statusOf(String room) {
        try {
            // The status of the viewer's play call: 0 while the room is live, 2 once it has ended.
            return play(room).getInt("status");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean liveOf(String room, String liveId) {
        try {
            JSONObject live = play(room);
            // True only while the room is live and serving the given live id.
            return live.getInt("status") == 0 && liveId.equals(live.getString("liveId"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
