/*
 * Drives a live viewer session through DWLive end to end: engine init, login and play setup, then
 * chat, Q&A, votes, lotteries, questionnaires, practices, sign-in and room events. The room's
 * state is changed through the admin and emit helpers, and every listener callback lands in a
 * LiveRec recorder that tests block on with await, awaitArg or a predicate. A second viewer, when
 * one is needed, is a raw socket.io client whose events go to its own recorder. The tests treat
 * server state as lasting between runs, so names and messages are made unique and history checks
 * look only for their own entries.
 */
package com.bokecc.sdk.mobile.live;

import static com.bokecc.sdk.mobile.live.LiveRec.admin;
import static com.bokecc.sdk.mobile.live.LiveRec.emit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.Answer;
import com.bokecc.sdk.mobile.live.pojo.BroadCastMsg;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeRankInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.PracticeSubmitResultInfo;
import com.bokecc.sdk.mobile.live.pojo.PrivateChatInfo;
import com.bokecc.sdk.mobile.live.pojo.PunchAction;
import com.bokecc.sdk.mobile.live.pojo.PunchCommitRespone;
import com.bokecc.sdk.mobile.live.pojo.QualityInfo;
import com.bokecc.sdk.mobile.live.pojo.Question;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireInfo;
import com.bokecc.sdk.mobile.live.pojo.QuestionnaireStatisInfo;
import com.bokecc.sdk.mobile.live.pojo.SettingInfo;
import com.bokecc.sdk.mobile.live.pojo.TeacherInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.UserRedminAction;
import com.bokecc.sdk.mobile.live.pojo.Viewer;
import com.bokecc.sdk.mobile.live.socket.SocketQuestionnaireHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The live viewer's jobs through DWLive against the stub server (ROOM0001: low delay, doc, chat, Q&A,
 * marquee; ROOM0002: password, delayed, multi-quality, dvr, chat and Q&A off). The operator's side goes through
 * the server's admin endpoint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DWLiveTest {

    static final String ROOM = "ROOM0001";

    Application app;
    /**
     * Recorder for this viewer's callbacks; rec.as(type) gives a listener of that type whose calls
     * are recorded by method name with their arguments.
     */
    LiveRec rec;
    DWLive live;
    DWLivePlayer player;
    /**
     * The Viewer from the latest login in join; roomEventsCountsRemindsNicknameAndKickOut checks
     * that changeNickName updates this same object.
     */
    Viewer viewer;
    /**
     * Sockets of second viewers opened by other(); tearDown disconnects those still in the list,
     * so a test that disconnects one itself removes it first.
     */
    final List<Socket> others = new ArrayList<>();
    /**
     * Surfaces handed to the player, released in tearDown only after the session is stopped and
     * destroyed.
     */
    final List<Surface> surfaces = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Called before each test. engineInitCallback and the login test call DWLiveEngine.init
        // without the guard that join uses, and a second init throws, so each test has to start
        // with no engine.
        LiveRec.resetEngine();
        live = DWLive.getInstance();
        // A fresh recorder per test, so no callback from an earlier test can satisfy an await.
        rec = new LiveRec();
    }

    @After
    public void tearDown() {
        // Second viewers are disconnected first; the live session is then stopped and destroyed,
        // and the surfaces it drew into are released last.
        for (Socket s : others) {
            s.disconnect();
        }
        live.stop();
        live.onDestroy();
        for (Surface s : surfaces) {
            s.release();
        }
    }

    Surface surface() {
        // Each surface made here is tracked so that tearDown can release it.
        Surface s = new Surface(new SurfaceTexture(0));
        surfaces.add(s);
        return s;
    }

    /** A viewer name with a space, new for every run so the server keeps no answers of it. */
    static String name(String base) {
        // The hex of nanoTime makes the suffix, so name("Chat A") gives something like "Chat A
        // 1f3a9c2b7d".
        return base + " " + Long.toHexString(System.nanoTime());
    }

    /**
     * Starts an asynchronous login, and the outcome arrives on rec as onLogin or onException. A
     * null pass is used for rooms without a password; ROOM0002 needs its password as the viewer
     * token.
     */
    void login(String room, String name, String pass) {
        LoginInfo info = new LoginInfo();
        info.setRoomId(room);
        info.setUserId("YOUR_USER_ID");
        info.setViewerName(name);
        info.setViewerToken(pass);
        live.setDWLiveLoginParams(rec.as(DWLiveLoginListener.class), info);
        live.startLogin();
    }

    /** Engine init, login, play params with a player and start(surface), up to onInitFinished. */
    Object[] join(String room, String name, String pass) {
        // Guarded because a second DWLiveEngine.init throws ExceptionInInitializerError, as
        // engineInitCallback shows.
        if (DWLiveEngine.getInstance() == null) {
            DWLiveEngine.init(app);
        }
        login(room, name, pass);
        // onLogin passes template, viewer, room and publish info in that order; index 1 is the
        // Viewer, whose id and name later tests read.
        viewer = (Viewer) rec.await("onLogin")[1];
        player = new DWLivePlayer(app);
        // Only this listener records onPrepared, which tests await after every change that makes
        // the player prepare again.
        player.setOnPreparedListener(mp -> rec.add("onPrepared"));
        live.setDWLivePlayParams(rec.as(DWLiveListener.class), app, null, player);
        live.start(surface());
        // The returned arguments hold an int at index 0, compared with 1 in one test, and the
        // QualityInfo list at index 1.
        return rec.await("onInitFinished");
    }

    /**
     * Sets the room's publish status through the admin endpoint. In the tests, 0 brings a stream
     * start, 1 a PREPARING status with a stream end of false, and 2 a stream end of true.
     */
    static void setLive(String room, int status) {
        admin("live?room=" + room + "&status=" + status, "");
    }

    /** A second viewer in the room, as a plain socket.io client; its events go to r as "other:EVENT". */
    JSONObject other(String room, String name, LiveRec r, String... events) throws Exception {
        // Logs the second viewer in over HTTP to obtain its key. The space that name() puts in is
        // written as %20, since the name goes into the query string unencoded.
        String login = DWHttpRequest.retrieve("https://view.live-service.example/api/room/login?userid=YOUR_USER_ID&roomid="
                + room + "&viewername=" + name.replace(" ", "%20"), 5000);
        JSONObject v = new JSONObject(login).getJSONObject("datas").getJSONObject("viewer");
        IO.Options opts = new IO.Options();
        // forceNew gives this client its own socket.io connection instead of sharing one cached
        // for the same host.
        opts.forceNew = true;
        Socket s = IO.socket("https://socket.live-service.example:8443/" + room + "?sessionid=" + v.getString("key")
                + "&platform=2&terminal=1", opts);
        // Handlers are attached before connect, so events sent right after authorization are not
        // lost.
        for (String e : events) {
            s.on(e, args -> r.add("other:" + e, args));
        }
        s.on("authorized", args -> r.add("other:authorized"));
        others.add(s);
        s.connect();
        // Blocks until the server authorizes the socket, so the viewer is in the room when the
        // caller continues; the returned viewer JSON supplies its id.
        r.await("other:authorized");
        return v;
    }

    /** Sockets connected to the room, once the count settles (at most 3 s). */
    static int clients(String room) throws Exception {
        // Each poll emits information and reads the client count from the reply. Only a count of 0
        // ends the loop early; otherwise, after 30 polls of 100 ms, the last count is returned,
        // and callers assert that it is 0.
        int n = 0;
        for (int i = 0; i < 30; i++) {
            n = new JSONObject(emit(room, "information", "x")).getInt("clients");
            if (n == 0) {
                break;
            }
            LiveRec.pump(100);
        }
        return n;
    }

    static JSONArray events(String room, String event) throws Exception {
        // Reads the server's log of what clients sent for an event as a JSON array in sending
        // order. rollCallVoteLotteryPrize clears the log first, so index 0 is its own entry.
        return new JSONArray(admin("events?room=" + room + "&event=" + event, null));
    }

    @Test
    public void engineInitCallback() throws Exception {
        // The callback is set before init so that onInitFinished can reach rec.
        DWLiveEngine.setInitCallback(rec.as(InitCallback.class));
        // Runs init on another thread; join waits for that thread to finish before the engine is
        // checked.
        Thread off = new Thread(() -> DWLiveEngine.init(app));
        off.start();
        off.join();
        assertNull("init off the main thread does nothing", DWLiveEngine.getInstance());

        DWLiveEngine.init(app);
        assertSame(app, DWLiveEngine.getInstance().getContext());
        assertNotNull(rec.await("onInitFinished")[0]);
        try {
            DWLiveEngine.init(app);
            fail("second init");
        } catch (ExceptionInInitializerError expected) {
        }
        // The callback is set through a static method; clearing it keeps this test's recorder out
        // of later tests.
        DWLiveEngine.setInitCallback(null);
    }

    @Test
    public void loginGoodUnknownRoomWrongPasswordAndMarquee() {
        // Called directly, since setUp leaves the engine uninitialized and this is the first init.
        DWLiveEngine.init(app);
        // An unknown room fails the login with LOGIN_FAILED and with the server's message as the
        // localized text.
        login("NO_SUCH_ROOM", "x", null);
        DWLiveException e = (DWLiveException) rec.await("onException")[0];
        assertEquals("直播间不存在", e.getLocalizedMessage());
        assertEquals(com.bokecc.sdk.mobile.live.Exception.ErrorCode.LOGIN_FAILED, e.getErrorCode());

        // A password room given the wrong token fails the same way, with a different server
        // message.
        login("ROOM0002", "x", "wrong");
        assertEquals("密码错误", ((DWLiveException) rec.await("onException")[0]).getLocalizedMessage());

        String name = name("Wang Wu");
        login(ROOM, name, null);
        Object[] a = rec.await("onLogin");
        TemplateInfo template = (TemplateInfo) a[0];
        assertEquals("4", template.getType());
        assertEquals("1", template.getPdfView());
        Viewer v = (Viewer) a[1];
        assertEquals(name, v.getName());
        assertFalse(v.getKey().isEmpty());
        assertEquals(ROOM, ((com.bokecc.sdk.mobile.live.pojo.RoomInfo) a[2]).getId());
        assertEquals("640x360", ((com.bokecc.sdk.mobile.live.pojo.PublishInfo) a[3]).getResolution());
        // marquee on in the room and none for this viewer: the default one carries the name
        assertEquals(name, v.getMarquee().getText().getContent());
        assertSame(v, live.getViewer());

        // The right password logs in, and the viewer comes back in the room's group.
        login("ROOM0002", "Li Si", "roompass");
        assertEquals("group1", ((Viewer) rec.await("onLogin")[1]).getGroupId());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playStreamStatesControlsAndEnd() throws Exception {
        // Status 1 first, so the session starts while nothing is published and must report
        // PREPARING and a stream end of false before anything else is checked.
        setLive(ROOM, 1);
        Object[] init = join(ROOM, name("Player"), null);
        rec.awaitArg("onLiveStatus", DWLive.PlayStatus.PREPARING);
        rec.awaitArg("onStreamEnd", false);
        assertEquals(1, init[0]);
        assertEquals("原画", ((List<QualityInfo>) init[1]).get(0).getDesc());
        // restartVideo before the stream exists is only called, not checked; the played-time query
        // at this point must end in onLivePlayedTimeException.
        live.restartVideo();
        live.getLivePlayedTime();
        assertTrue(rec.await("onLivePlayedTimeException")[0] instanceof Exception);

        // the publisher starts: publish_stream, play URL again, stream start and prepare
        setLive(ROOM, 0);
        rec.await("onStreamStart");
        rec.awaitArg("isPlayedBack", false);
        rec.awaitArg("onLiveStatus", DWLive.PlayStatus.PLAYING);
        rec.await("onPrepared");
        // the player's buffering reaches the listener it was bound to
        rec.awaitArg("onLiveStatus", DWLive.PlayStatus.LOADING);
        assertEquals(DWLive.PlayStatus.PLAYING, live.getPlayStatus());
        live.getLivePlayedTime();
        // Once playing, the played time comes back as -1 in this room.
        assertEquals(-1, rec.await("onLivePlayedTime")[0]);

        // a stream that started late can be restarted
        live.restartVideo();
        rec.awaitArg("onLiveStatus", DWLive.PlayStatus.PLAYING);
        rec.await("onPrepared");
        // Source, quality and play mode changes each restart the player; the change to sound mode
        // takes a new surface and ends in another onPrepared.
        live.changePlaySource(0);
        rec.awaitArg("onLiveStatus", DWLive.PlayStatus.PLAYING);
        rec.await("onPrepared");
        live.setQuality(0);
        live.changePlayMode(surface(), DWLive.PlayMode.SOUND);
        rec.await("onPrepared");
        live.startPlayedBackPlay(60); // dvr 0: nothing
        // what happened while live comes back as history on a reload
        emit(ROOM, "broadcast_msg", "{\"value\":{\"content\":\"history bc\"}}");
        emit(ROOM, "chat_message", "{\"userid\":\"PUB0001\",\"username\":\"Teacher Wang\",\"msg\":\"history chat\"}");
        rec.await("onPublicChatMessage");
        live.reloadVideo();
        // The history may hold broadcasts from earlier runs, so the predicate waits for a list
        // that contains this one rather than checking a position.
        rec.await("onHistoryBroadcastMsg", a -> {
            for (BroadCastMsg m : (ArrayList<BroadCastMsg>) a[0]) {
                if ("history bc".equals(m.getContent())) {
                    return true;
                }
            }
            return false;
        });
        ArrayList<ChatMessage> chats = (ArrayList<ChatMessage>) rec.await("onHistoryChatMessage")[0];
        // The chat just sent is the newest, so it is the last element of the history list.
        assertEquals("history chat", chats.get(chats.size() - 1).getMessage());
        // A reload goes through init and prepare again, which these awaits wait out before the
        // stream is ended.
        rec.await("onInitFinished");
        rec.await("onPrepared");

        // the publisher ends the stream
        setLive(ROOM, 2);
        rec.awaitArg("onStreamEnd", true);
        // an end_stream without value is a normal end
        emit(ROOM, "end_stream", "{}");
        rec.awaitArg("onStreamEnd", true);
        // Stopping must close the viewer's socket; clients() waits for the room's count to reach
        // 0.
        live.stop();
        assertEquals("the session stopped", 0, clients(ROOM));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void delayedRoomPlaysBackAndChatAndQaAreOff() throws Exception {
        // Live for this test only; the finally block puts ROOM0002 back to status 1, so other
        // tests and runs find it not live.
        setLive("ROOM0002", 0);
        try {
            Object[] init = join("ROOM0002", name("Back"), "roompass");
            // ROOM0002 offers two qualities, and their descriptions are the server's.
            assertEquals(Arrays.asList("原画", "标清"), Arrays.asList(((List<QualityInfo>) init[1]).get(0).getDesc(),
                    ((List<QualityInfo>) init[1]).get(1).getDesc()));
            rec.await("onPrepared");
            // This room has DVR, so a play-back request switches to played-back mode and prepares
            // the player again, unlike the same call in ROOM0001, where dvr is 0.
            live.startPlayedBackPlay(600);
            rec.awaitArg("isPlayedBack", true);
            rec.await("onPrepared");
            // Chat and Q&A are off here, so both sends come back as onInformation with the
            // server's refusal text, not as messages.
            live.sendQuestionMsg("q");
            rec.awaitArg("onInformation", "您没有提问的权限");
            live.sendPublicChatMsg("c");
            rec.awaitArg("onInformation", "您没有聊天的权限");
            // released while playing: its speed control stops with it
            assertTrue(player.isSpeedControlRunning());
            player.release();
            assertFalse(player.isSpeedControlRunning());
        } finally {
            setLive("ROOM0002", 1);
        }
    }

    @Test
    public void multiQualitySecureUrlWithFewerPlainHosts() throws Exception {
        // The %s slot takes the plain host list, so the same play info is parsed once with one
        // plain host and once with none, against two secure hosts.
        String json = "{\"status\":0,\"stream\":\"s1\",\"host\":%s,\"secureHosts\":[\"sa.example\",\"sb.example\"],"
                + "\"quality\":[{\"app\":\"live\",\"desc\":\"原画\",\"suffix\":\"\"}],"
                + "\"multiQuality\":[{\"app\":\"live\",\"desc\":\"原画\",\"suffix\":\"\"},{\"app\":\"live\",\"desc\":\"标清\",\"suffix\":\"_sd\"}]}";
        com.bokecc.sdk.mobile.live.pojo.PlayInfo info = new com.bokecc.sdk.mobile.live.pojo.PlayInfo();
        info.init(new JSONObject(String.format(json, "[\"pa.example\"]")));
        // the second secure line, as changePlaySource allows it, has no plain host of its own
        assertEquals("http://pa.example/live/s1_sd.flv", info.getPlayUrl(true, true, 1, 1));
        info.init(new JSONObject(String.format(json, "[]")));
        // With no plain hosts at all, the same line is served from the second secure host over
        // https, and quality 0 adds no suffix.
        assertEquals("https://sb.example/live/s1.flv", info.getPlayUrl(true, true, 1, 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chatPublicPrivateBanDeleteCustom() throws Exception {
        setLive(ROOM, 0);
        join(ROOM, name("Chat A"), null);
        // Its own recorder keeps the second viewer's events apart from this viewer's callbacks.
        LiveRec o = new LiveRec();
        JSONObject b = other(ROOM, name("Chat B"), o, "chat_message", "private_chat");

        // A unique text, so matching on it ignores chat kept from earlier runs.
        String hello = name("hello all");
        live.sendPublicChatMsg(hello);
        ChatMessage pub = (ChatMessage) rec.await("onPublicChatMessage")[0];
        assertEquals(hello, pub.getMessage());
        assertEquals(viewer.getId(), pub.getUserId());
        // The other viewer may receive other chat first, so the predicate waits for the message
        // holding this text.
        o.await("other:chat_message", a -> a[0].toString().contains(hello));

        // A private message to the second viewer's id is echoed to the sender as onPrivateChatSelf
        // and delivered to that socket.
        live.sendPrivateChatMsg(b.getString("id"), "psst");
        PrivateChatInfo self = (PrivateChatInfo) rec.await("onPrivateChatSelf")[0];
        assertEquals(b.getString("id"), self.getToUserId());
        assertTrue(o.await("other:private_chat")[0].toString().contains("psst"));
        // The reply goes out from the raw socket, and the SDK must report the sender as the second
        // viewer's id.
        others.get(0).emit("private_chat", new JSONObject().put("touserid", viewer.getId()).put("msg", "back").toString());
        PrivateChatInfo in = (PrivateChatInfo) rec.await("onPrivateChat")[0];
        assertEquals("back", in.getMsg());
        assertEquals(b.getString("id"), in.getFromUserId());

        // The admin emit targets only this viewer; mode 1 is passed through unchanged to onBanChat
        // and onUnBanChat.
        admin("emit?room=" + ROOM + "&event=ban_chat&to=" + viewer.getId(), "{\"mode\":1}");
        assertEquals(1, rec.await("onBanChat")[0]);
        // While the viewer is banned, the public message must come back through
        // onSilenceUserChatMessage.
        live.sendPublicChatMsg("muted");
        assertEquals("muted", ((ChatMessage) rec.await("onSilenceUserChatMessage")[0]).getMessage());
        admin("emit?room=" + ROOM + "&event=unban_chat&to=" + viewer.getId(), "{\"mode\":1}");
        assertEquals(1, rec.await("onUnBanChat")[0]);

        // Room-wide events carry their values into the matching callbacks: the deleted viewer's
        // id, the custom text, and the chat ids whose status changed.
        emit(ROOM, "ban_delete_chat", "{\"viewerId\":\"" + b.getString("id") + "\"}");
        assertEquals(b.getString("id"), rec.await("onBanDeleteChat")[0]);
        emit(ROOM, "custom_message", "{\"message\":\"custom\"}");
        assertEquals("custom", rec.await("onCustomMessage")[0]);
        emit(ROOM, "chat_log_manage", "{\"status\":\"1\",\"chatIds\":[\"C1\"]}");
        assertTrue(rec.await("onChatMessageStatus")[0].toString().contains("C1"));

        // the history after a restart holds the viewer's message and the teacher's once each
        emit(ROOM, "chat_message", "{\"userid\":\"PUB0001\",\"username\":\"Teacher Wang\",\"msg\":\"" + hello + " 2\"}");
        // Starting again reconnects and loads the chat history; the predicate waits for a list
        // that already includes the publisher's message.
        live.start();
        List<String> history = new ArrayList<>();
        for (ChatMessage m : (ArrayList<ChatMessage>) rec.await("onHistoryChatMessage", a -> a[0].toString().contains(hello + " 2"))[0]) {
            history.add(m.getMessage());
        }
        // Entries before this run's first message are cut off. What remains must be exactly the
        // two messages in order, so a duplicate of either one fails.
        assertEquals(Arrays.asList(hello, hello + " 2"), history.subList(history.indexOf(hello), history.size()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void questionAnswerPrivateAndPublish() throws Exception {
        setLive(ROOM, 0);
        join(ROOM, name("Asker"), null);
        // The question echoes back with this viewer's id as the asker.
        live.sendQuestionMsg("why?");
        Question q = (Question) rec.await("onQuestion")[0];
        assertEquals("why?", q.getContent());
        assertEquals(viewer.getId(), q.getQuestionUserId());

        // Template for an answer event, filled with question id, content, then extra fields; every
        // answer sent with it is private.
        String answer = "{\"value\":{\"questionId\":\"%s\",\"content\":\"%s\",\"userId\":\"PUB0001\",\"userName\":\"Teacher Wang\","
                + "\"isPrivate\":1,\"userAvatar\":\"\",\"userRole\":\"publisher\"%s}}";
        // A private answer to someone else's question, naming another asker, goes out first. The
        // private answer to this viewer's own question carries no asker id.
        emit(ROOM, "answer", String.format(answer, "QOTHER", "not for you", ",\"questionUserId\":\"SOMEONE\""));
        emit(ROOM, "answer", String.format(answer, q.getId(), "because", ""));
        Answer a = (Answer) rec.await("onAnswer")[0];
        assertEquals("because", a.getContent());
        // equals must tell a filled answer from an empty one.
        assertFalse(a.equals(new Answer()));
        assertEquals(q.getId(), a.getQuestionId());
        emit(ROOM, "publish_question", "{\"value\":{\"questionId\":\"" + q.getId() + "\"}}");
        assertEquals(q.getId(), rec.await("onPublishQuestion")[0]);
        assertFalse("a private answer to another viewer is dropped", rec.names().contains("onAnswer"));

        // history after a restart: the question and its private answer are the viewer's own
        live.start();
        // The predicate skips history lists that do not yet contain this run's question.
        Object[] h = rec.await("onHistoryQuestionAnswer", x -> {
            boolean asked = false;
            for (Question hq : (List<Question>) x[0]) {
                asked |= hq.getId().equals(q.getId());
            }
            return asked;
        });
        boolean answered = false;
        // No entry may be the answer meant for the other viewer, and at least one must be the
        // private answer to this question.
        for (Answer ha : (List<Answer>) h[1]) {
            assertFalse("not for you".equals(ha.getContent()));
            answered |= q.getId().equals(ha.getQuestionId()) && ha.getIsPrivate() == 1;
        }
        assertTrue(answered);
    }

    @Test
    public void rollCallVoteLotteryPrize() throws Exception {
        // No setLive here, so the room keeps whatever status an earlier test left.
        join(ROOM, name("Voter"), null);
        emit(ROOM, "start_rollcall", "{\"duration\":30}");
        assertEquals(30, rec.await("onRollCall")[0]);
        // Clears the server's event log, so the events() lookups below see only what this test
        // sends, starting at index 0.
        admin("events?room=" + ROOM + "&clear=1", null);
        live.sendRollCall();
        // voteType 0 is answered with a single option as an int and voteType 1 with a list of
        // options, matching the two sendVoteResult overloads.
        emit(ROOM, "start_vote", "{\"voteCount\":3,\"voteType\":0}");
        Object[] vote = rec.await("onVoteStart");
        assertEquals(Arrays.asList(3, 0), Arrays.asList(vote));
        live.sendVoteResult(1);
        emit(ROOM, "start_vote", "{\"voteCount\":3,\"voteType\":1}");
        rec.await("onVoteStart");
        live.sendVoteResult(new ArrayList<>(Arrays.asList(0, 2)));
        // Gives the roll-call answer and the two votes 300 ms to reach the server before its log
        // is read.
        LiveRec.pump(300);
        JSONObject roll = events(ROOM, "answer_rollcall").getJSONObject(0);
        assertEquals(viewer.getId(), roll.getString("viewerId"));
        JSONArray votes = events(ROOM, "reply_vote");
        // Log entries follow sending order: the single vote first, then the list.
        assertEquals(1, votes.getJSONObject(0).getJSONObject("data").getInt("voteOption"));
        assertEquals("[0,2]", votes.getJSONObject(1).getJSONObject("data").getJSONArray("voteOption").toString());
        emit(ROOM, "stop_vote", "");
        rec.await("onVoteStop");
        emit(ROOM, "vote_result", "");
        // The result arrives as a raw JSONObject rather than a pojo, so its fields are read by
        // key.
        JSONObject result = (JSONObject) rec.await("onVoteResult")[0];
        assertEquals(1, result.getInt("answerCount"));
        assertEquals(1, result.getJSONArray("statisics").getJSONObject(2).getInt("count"));

        emit(ROOM, "start_lottery", "{\"lotteryId\":\"LOT1\"}");
        assertEquals("LOT1", rec.await("onStartLottery")[0]);
        // When this viewer wins, the result is true, with a 6-character value and the lottery id.
        emit(ROOM, "win_lottery", new JSONObject().put("viewerId", viewer.getId()).put("viewerName", viewer.getName()).put("remainNum", 0).toString());
        Object[] win = rec.await("onLotteryResult");
        assertEquals(true, win[0]);
        assertEquals(6, win[1].toString().length());
        assertEquals("LOT1", win[2]);
        // Another viewer winning with remainNum 1 makes the lottery start again; the result then
        // reports false, no value, the id and the winner's name.
        emit(ROOM, "win_lottery", "{\"viewerId\":\"SOMEONE\",\"viewerName\":\"Someone\",\"remainNum\":1}");
        rec.awaitArg("onStartLottery", "LOT1");
        assertEquals(Arrays.asList(false, null, "LOT1", "Someone"), Arrays.asList(rec.await("onLotteryResult")));
        emit(ROOM, "stop_lottery", "");
        assertEquals("LOT1", rec.await("onStopLottery")[0]);
        // prize_send for this viewer passes type, id and name, in that order.
        emit(ROOM, "prize_send", new JSONObject().put("viewerId", viewer.getId()).put("viewerName", viewer.getName()).put("type", 2).toString());
        assertEquals(Arrays.asList(2, viewer.getId(), viewer.getName()), Arrays.asList(rec.await("onPrizeSend")));
    }

    @Test
    public void questionnairePublishSubmitStatisStop() throws Exception {
        join(ROOM, name("Survey"), null);
        // Publishing through the admin endpoint pushes the questionnaire over the socket with its
        // three subjects.
        admin("questionnaire?room=" + ROOM + "&id=QN0001&action=publish", "");
        QuestionnaireInfo info = (QuestionnaireInfo) rec.await("onQuestionnairePublish")[0];
        assertEquals("QN0001", info.getId());
        assertEquals(3, info.getSubjects().size());
        // fetchQuestionnaire asks again and reports through the same onQuestionnairePublish
        // callback.
        live.fetchQuestionnaire();
        assertEquals("Course survey", ((QuestionnaireInfo) rec.await("onQuestionnairePublish")[0]).getTitle());

        SocketQuestionnaireHandler.QuestionnaireListener ql = rec.as(SocketQuestionnaireHandler.QuestionnaireListener.class);
        // One answer of each kind: a single option id, several option ids joined by commas, and
        // free text.
        String answers = "[{\"subjectId\":\"QS0001\",\"selectedOptionId\":\"QO0002\"},"
                + "{\"subjectId\":\"QS0002\",\"selectedOptionIds\":\"QO0003,QO0004\"},{\"subjectId\":\"QS0003\",\"answerContent\":\"ok\"}]";
        // The first submit succeeds; a second one from the same viewer and one for an unknown
        // questionnaire id both report false.
        live.sendQuestionnaireAnswer(ql, "QN0001", answers);
        assertEquals(Arrays.asList(true, "提交成功"), Arrays.asList(rec.await("onSubmitResult")));
        live.sendQuestionnaireAnswer(ql, "QN0001", answers);
        assertEquals(false, rec.await("onSubmitResult")[0]);
        live.sendQuestionnaireAnswer(ql, "NO_SUCH", answers);
        assertEquals(false, rec.await("onSubmitResult")[0]);
        // the request fails on the way (a proxy that drops the connection): a failure, not silence
        ProxySelector direct = ProxySelector.getDefault();
        // Port 0 picks a free port on loopback. The thread accepts and closes each connection
        // until the socket is closed at the end of the try; accept then throws and the thread
        // returns.
        try (ServerSocket drop = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try {
                        drop.accept().close();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
            // Every URI now goes through an HTTP proxy at that socket, so the submit request is
            // cut off before any reply.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Arrays.asList(new Proxy(Proxy.Type.HTTP, drop.getLocalSocketAddress()));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                }
            });
            live.sendQuestionnaireAnswer(ql, "QN0001", answers);
            assertEquals(false, rec.await("onSubmitResult")[0]);
        } finally {
            ProxySelector.setDefault(direct);
        }

        admin("questionnaire?room=" + ROOM + "&id=QN0001&action=statis", "");
        QuestionnaireStatisInfo statis = (QuestionnaireStatisInfo) rec.await("onQuestionnaireStatis")[0];
        // At least one, since the tests treat submissions from earlier runs, under other viewer
        // names, as still counted.
        assertTrue(statis.getSubmitAnswerViewerCount() >= 1);
        QuestionnaireStatisInfo.Subject first = statis.getSubjects().get(0);
        assertTrue(first.getOptions().get(1).getSelectedCount() >= 1);
        admin("questionnaire?room=" + ROOM + "&id=QN0001&action=stop", "");
        assertEquals("QN0001", rec.await("onQuestionnaireStop")[0]);
        // External questionnaires report title and URL as two arguments.
        emit(ROOM, "external_questionnaire_publish", "{\"title\":\"Ext\",\"externalUrl\":\"https://survey.example/1\"}");
        assertEquals(Arrays.asList("Ext", "https://survey.example/1"), Arrays.asList(rec.await("onExeternalQuestionnairePublish")));
    }

    @Test
    public void practicePublishAnswerStatisRankingStopClose() throws Exception {
        // PR0002 is published and closed before the viewer joins, so no practice is running when
        // the viewer asks.
        admin("practice?room=" + ROOM + "&id=PR0002&action=publish", "");
        admin("practice?room=" + ROOM + "&id=PR0002&action=close", "");
        join(ROOM, name("Quiz"), null);
        live.getPracticeInformation();
        PracticeInfo none = (PracticeInfo) rec.await("onPracticePublish")[0];
        assertEquals("none running", 0, none.getIsExist());
        // Drops everything recorded so far, so the next onPracticePublish awaited is the one from
        // the publish below.
        rec.calls.clear();

        admin("practice?room=" + ROOM + "&id=PR0001&action=publish", "");
        PracticeInfo info = (PracticeInfo) rec.await("onPracticePublish")[0];
        assertEquals("PR0001", info.getId());
        assertEquals(3, info.getOptions().size());
        assertFalse(info.isAnswered());
        live.getPracticeInformation();
        assertEquals("PR0001", ((PracticeInfo) rec.await("onPracticePublish")[0]).getId());

        // One answer from this viewer makes it the only person in the statistics and first in the
        // ranking.
        live.sendPracticeAnswer("PR0001", new ArrayList<>(Arrays.asList("A")));
        PracticeSubmitResultInfo result = (PracticeSubmitResultInfo) rec.await("onPracticeSubmitResult")[0];
        assertEquals(1, result.getAnswerResult());
        assertEquals(1, result.getOptions().get(0).getCount());
        live.getPracticeStatis("PR0001");
        PracticeStatisInfo statis = (PracticeStatisInfo) rec.await("onPracticStatis")[0];
        assertEquals(1, statis.getAnswerPersonNum());
        assertEquals(1, statis.getCorrectPersonNum());
        assertEquals("100%", statis.getCorrectRate());
        live.getPracticeRanking("PR0001");
        PracticeRankInfo rank = (PracticeRankInfo) rec.await("onPracticRanking")[0];
        assertEquals(viewer.getId(), rank.getRankList().get(0).getViewerId());

        // Stop and close each come back with the practice id.
        admin("practice?room=" + ROOM + "&id=PR0001&action=stop", "");
        assertEquals("PR0001", rec.await("onPracticeStop")[0]);
        admin("practice?room=" + ROOM + "&id=PR0001&action=close", "");
        assertEquals("PR0001", rec.await("onPracticeClose")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signInStatusStartCommitStop() {
        setLive(ROOM, 0);
        // The sign-in starts before the viewer joins, and the callback is set before join, so the
        // status query made during join reports it through onSuccess.
        admin("punch?room=" + ROOM + "&id=PUNCH0001&action=start", "");
        live.setPunchCallback(rec.as(BaseCallback.class));
        join(ROOM, name("Punch"), null);
        // the status query after the play URL finds the running sign-in
        PunchAction status = (PunchAction) rec.await("onSuccess")[0];
        assertEquals(PunchAction.Action.START_PUNCH, status.getType());
        assertEquals("PUNCH0001", status.getId());
        assertEquals("Please sign in", status.getTips());

        // Commit results share onSuccess with sign-in actions, so the predicate picks the commit
        // response; the first commit is new and the second a repeat.
        live.commitPunch("PUNCH0001", rec.as(BaseCallback.class));
        assertFalse(((PunchCommitRespone) rec.await("onSuccess", a -> a[0] instanceof PunchCommitRespone)[0]).isRepeat());
        live.commitPunch("PUNCH0001", rec.as(BaseCallback.class));
        assertTrue(((PunchCommitRespone) rec.await("onSuccess", a -> a[0] instanceof PunchCommitRespone)[0]).isRepeat());

        // Starting the sign-in again pushes a START action with a remaining duration of 60.
        admin("punch?room=" + ROOM + "&id=PUNCH0001&action=start", "");
        assertEquals(60, ((PunchAction) rec.await("onSuccess")[0]).getRemainDuration());
        admin("punch?room=" + ROOM + "&id=PUNCH0001&action=stop", "");
        // The predicate skips any START action still queued and waits for STOP_PUNCH, which has no
        // duration left.
        PunchAction stop = (PunchAction) rec.await("onSuccess", x -> ((PunchAction) x[0]).getType() == PunchAction.Action.STOP_PUNCH)[0];
        assertEquals(0, stop.getRemainDuration());
        // A commit after the stop fails, with the server's message on onError.
        live.commitPunch("PUNCH0001", rec.as(BaseCallback.class));
        assertEquals("签到已结束", rec.await("onError")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void roomEventsCountsRemindsNicknameAndKickOut() throws Exception {
        setLive(ROOM, 0);
        join(ROOM, name("Room"), null);
        // the count poll runs at once after authorized
        assertTrue((Integer) rec.await("onUserCountMessage")[0] >= 1);
        // The last teacher with id PUB0001 sets the role, and the seeded publisher must be listed
        // as publisher.
        List<TeacherInfo> teachers = (List<TeacherInfo>) rec.await("onOnlineTeachers")[0];
        String role = null;
        for (TeacherInfo t : teachers) {
            role = "PUB0001".equals(t.getId()) ? t.getRole() : role;
        }
        assertEquals("the seeded publisher of the live room", "publisher", role);

        // release passes false and the text, and getAnnouncement keeps that text; remove passes
        // true and an empty text.
        emit(ROOM, "announcement", "{\"action\":\"release\",\"announcement\":\"notice\"}");
        assertEquals(Arrays.asList(false, "notice"), Arrays.asList(rec.await("onAnnouncement")));
        assertEquals("notice", live.getAnnouncement());
        emit(ROOM, "announcement", "{\"action\":\"remove\"}");
        assertEquals(Arrays.asList(true, ""), Arrays.asList(rec.await("onAnnouncement")));

        emit(ROOM, "broadcast_msg", "{\"value\":{\"content\":\"all hands\"}}");
        // One broadcast reaches onBroadcastMsg twice, once as text and once as a BroadCastMsg
        // object; the second carries the id used by broadcast_action.
        rec.awaitArg("onBroadcastMsg", "all hands");
        BroadCastMsg bc = (BroadCastMsg) rec.await("onBroadcastMsg", a -> a[0] instanceof BroadCastMsg)[0];
        assertEquals("all hands", bc.getContent());
        emit(ROOM, "broadcast_action", "{\"action\":1,\"id\":\"" + bc.getId() + "\"}");
        assertEquals(bc.getId(), ((com.bokecc.sdk.mobile.live.pojo.BroadCastAction) rec.await("onBroadcastMsgAction")[0]).getId());
        // Plain-text events are passed through to their callbacks unchanged.
        emit(ROOM, "notification", "note");
        rec.awaitArg("onNotification", "note");
        emit(ROOM, "information", "info");
        rec.awaitArg("onInformation", "info");
        emit(ROOM, "switch_source", "src");
        rec.awaitArg("onSwitchSource", "src");

        // A stream ban sets the room info's ban flag to 1, and unban clears it to 0.
        emit(ROOM, "ban_stream", "{\"reason\":\"rule\"}");
        rec.awaitArg("onBanStream", "rule");
        assertEquals(1, live.getRoomInfo().getIsBan());
        emit(ROOM, "unban_stream", "{}");
        rec.await("onUnbanStream");
        assertEquals(0, live.getRoomInfo().getIsBan());

        // layout_video_main arrives as the string false and must turn into
        // onSwitchVideoDoc(false); room_base_user_count stays a string.
        emit(ROOM, "room_setting", "{\"allow_chat\":false,\"allow_question\":true,\"room_base_user_count\":\"5\","
                + "\"allow_speak_interaction\":false,\"layout_video_main\":\"false\"}");
        SettingInfo setting = (SettingInfo) rec.await("onRoomSettingInfo")[0];
        assertFalse(setting.getAllow_chat());
        assertEquals("5", setting.getRoom_base_user_count());
        rec.awaitArg("onSwitchVideoDoc", false);
        // A setting with is_ban true also reports a stream ban with its reason, and the unban
        // after it leaves the room unbanned for the rest of the test.
        emit(ROOM, "room_setting", "{\"allow_chat\":true,\"room_base_user_count\":\"0\",\"is_ban\":true,\"ban_reason\":\"late\"}");
        rec.await("onRoomSettingInfo");
        rec.awaitArg("onBanStream", "late");
        assertEquals(1, live.getRoomInfo().getIsBan());
        emit(ROOM, "unban_stream", "{}");

        LiveRec o = new LiveRec();
        // The second viewer joining triggers an in-reminder with its id, and its disconnect
        // triggers an out-reminder. Removing it from others keeps tearDown from disconnecting it
        // again.
        JSONObject b = other(ROOM, name("Guest"), o);
        UserRedminAction in = (UserRedminAction) rec.await("HDUserRemindWithAction")[0];
        assertEquals(UserRedminAction.ActionType.HDUSER_IN_REMIND, in.getType());
        assertEquals(b.getString("id"), in.getUserId());
        others.remove(0).disconnect();
        assertEquals(UserRedminAction.ActionType.HDUSER_OUT_REMIND,
                ((UserRedminAction) rec.await("HDUserRemindWithAction")[0]).getType());
        emit(ROOM, "ban_chat_broadcast", "{\"userId\":\"U9\",\"userName\":\"Nine\"}");
        assertEquals("U9", ((com.bokecc.sdk.mobile.live.pojo.BanChatBroadcast) rec.await("HDBanChatBroadcastWithData")[0]).getUserId());

        String nick = name("Renamed");
        // The name change is applied to the same Viewer object that join kept, so that object is
        // polled up to 100 times, 50 ms apart.
        live.changeNickName(nick);
        for (int i = 0; i < 100 && !nick.equals(viewer.getName()); i++) {
            LiveRec.pump(50);
        }
        assertEquals(nick, viewer.getName());

        // The kick type arrives as the string 2 and is reported as the int 2; the kicked session
        // must then leave the room.
        emit(ROOM, "kick_out", "{\"kick_out_type\":\"2\"}");
        assertEquals(2, rec.await("onKickOut")[0]);
        assertEquals("the session stopped", 0, clients(ROOM));
    }
}
