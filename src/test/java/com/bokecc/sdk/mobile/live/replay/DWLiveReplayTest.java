/*
 * Exercises DWLiveReplay's online path and several of its helpers against the stub server. That
 * server's admin endpoints mark lines down and count requests, sockets and media fetches. A single
 * Rec implements every listener and stores each callback's argument by name, so tests wait with
 * await until a key appears and then assert on it. login waits for a viewer or an exception; play
 * adds a player, listeners and an optional DocView, then waits for playback or a player error.
 * setUp brings all lines back up and wakes the bus, and tearDown destroys the singleton and drains
 * the looper.
 */
package com.bokecc.sdk.mobile.live.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.pojo.PracticeInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.config.ReplayLineConfig;
import com.bokecc.sdk.mobile.live.replay.data.ReplayDrawHandler;
import com.bokecc.sdk.mobile.live.replay.data.ReplayPageInfoHandler;
import com.bokecc.sdk.mobile.live.replay.doc.DrawManager;
import com.bokecc.sdk.mobile.live.replay.entity.ReplayLineParams;
import com.bokecc.sdk.mobile.live.replay.entity.ReplayResultInfo;
import com.bokecc.sdk.mobile.live.replay.net.SocketManager;
import com.bokecc.sdk.mobile.live.replay.net.URLManager;
import com.bokecc.sdk.mobile.live.replay.net.UrlCallback;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.Viewer;
import com.bokecc.sdk.mobile.live.response.DWResponse;
import com.bokecc.sdk.mobile.live.widget.DocView;
import com.bokecc.sdk.mobile.live.widget.DocWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** Online replay through DWLiveReplay against the stub server's seeded replays (REC0001: 2 lines, REC0002: DRM). */
@RunWith(RobolectricTestRunner.class)
public class DWLiveReplayTest {

    /** Every callback of the session, by name. */
    static class Rec extends DWLiveReplayLoginListener implements DWLiveReplayListener, ReplayErrorListener,
            ReplayLineSwitchListener, IMediaPlayer.OnErrorListener {
        /**
         * Keys are callback names; values are the last argument or a count. A concurrent map lets
         * await read it while callbacks write to it.
         */
        final Map<String, Object> got = new ConcurrentHashMap<>();
        /**
         * The result of each onChangeLine in call order; tests compare the whole list, such as
         * [-1, 0, -2].
         */
        final List<Integer> lineResults = new ArrayList<>();

        @Override public void onLogin(TemplateInfo template, Viewer viewer) { got.put("template", template); got.put("viewer", viewer); }
        @Override public void onException(DWLiveException e) { got.put("exception", e); }
        @Override public void onPageChange(String docId, String docName, int w, int h, int page, int total) { got.put("page", page); }
        @Override public void onPageInfoList(ArrayList<ReplayPageInfo> list) { got.put("pages", list.size()); }
        @Override public void onChatMessage(TreeSet<ReplayChatMsg> chat) { got.put("chat", chat.size()); }
        @Override public void onQuestionAnswer(TreeSet<ReplayQAMsg> qa) { got.put("qa", qa.size()); }
        @Override public void onInitFinished() { got.put("init", true); }
        @Override public void onBroadCastMessage(ArrayList<ReplayBroadCastMsg> list) { got.put("broadcast", list.size()); }
        @Override public void numberOfReceivedLines(int lines) { got.put("lines", lines); }
        /**
         * Only the size of the audio line list is kept.
         */
        @Override public void numberOfReceivedLinesWithVideoAndAudio(List<ReplayLineParams> v, List<ReplayLineParams> a) { got.put("audioLines", a.size()); }
        @Override public void onError(ErrorCode code, String desc) { got.put("replayError", code); }
        /**
         * synchronized on the Rec, so appends to the plain ArrayList do not interleave.
         */
        @Override public synchronized void onChangeLine(int result, int line) { lineResults.add(result); got.put("line", line); }
        /**
         * Returning true follows the MediaPlayer convention of marking the error as handled.
         */
        @Override public boolean onError(IMediaPlayer mp, int what, int extra) { got.put("playerError", what); return true; }
    }

    Application app;
    /**
     * Replaced by a new Rec in tests that run a second session, so keys left by the first session
     * cannot end the second session's waits.
     */
    Rec rec = new Rec();
    DWLiveReplay replay;
    DWReplayPlayer player;

    @Before
    public void setUp() throws Exception {
        ReplayTestSupport.wakeBus();
        app = RuntimeEnvironment.getApplication();
        // The engine is initialised only when absent, since earlier tests in the same JVM may have
        // done it.
        if (DWLiveEngine.getInstance() == null) {
            DWLiveEngine.init(app);
        }
        // An empty down list marks no line of REPLAY0001 as failing, which undoes what the retry
        // test sets.
        admin("replay/lines?replay=REPLAY0001&down=");
    }

    @After
    public void tearDown() {
        if (replay != null) {
            // replay is null when a test never logged in or destroyed it itself.
            replay.onDestroy();
        }
        // events already queued go now, not into the next test
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String admin(String path) throws Exception {
        // Reads an admin endpoint's whole body as text; getInputStream throws on an error status,
        // which fails the calling test or, in sockets_, counts as no match.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/admin/" + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (and its clock, advance ms at a time) until the condition holds. */
    static void await(String what, long advance, BooleanSupplier condition) throws InterruptedException {
        // At most 30 s of real time; the looper clock moves only by advance each round.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // With advance 0 only messages already due run, so the player's position is held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advance));
            Thread.sleep(20);
        }
    }

    void login(String recordId) throws InterruptedException {
        ReplayLoginInfo info = new ReplayLoginInfo();
        info.setUserId("YOUR_USER_ID");
        info.setRoomId("ROOM0001");
        info.setRecordId(recordId);
        info.setViewerName("Wu Verifier");
        replay = DWLiveReplay.getInstance();
        replay.setLoginParams(rec, info);
        replay.startLogin();
        // Either a viewer or an exception ends the wait; the caller checks which one arrived.
        await("login", 0, () -> rec.got.containsKey("viewer") || rec.got.containsKey("exception"));
    }

    /** Logs in to recordId and starts playing; returns when the player is playing. */
    void play(String recordId, DocView docView) throws InterruptedException {
        login(recordId);
        player = new DWReplayPlayer(app);
        player.setOnErrorListener(rec);
        // The DocView is passed as null here; setReplayDocView adds one only when given.
        replay.setReplayParams(rec, app, player, null);
        replay.setReplayErrorListener(rec);
        if (docView != null) {
            replay.setReplayDocView(docView);
        }
        replay.start();
        // A player error also ends the wait, so tests with failing lines do not time out here.
        await("playing", 0, () -> player.isPlaying() || rec.got.containsKey("playerError"));
    }

    @Test
    public void login() throws Exception {
        login("REC0001");
        // no marquee of this viewer's own in a room with the marquee on: the default one carries the name
        assertEquals("Wu Verifier", ((Viewer) rec.got.get("viewer")).getMarquee().getText().getContent());
        assertEquals("1", ((TemplateInfo) rec.got.get("template")).getChatView());
        assertEquals("Stub live class", replay.getRoomInfo().getName());
        // before any play info or player: a line switch is refused and a retry does nothing
        replay.changeLineWithPlayParameter(new ReplayLineConfig(), rec);
        replay.retryReplay(0, true);
        assertEquals(List.of(-1), rec.lineResults);
        // Destroyed before the second login, so that session starts without the first one's state.
        replay.onDestroy();

        // A fresh Rec, since the old one already holds a viewer key that would end the next wait
        // at once.
        rec = new Rec();
        login("NO_SUCH_RECORD");
        assertEquals(ErrorCode.LOGIN_FAILED, ((DWLiveException) rec.got.get("exception")).getErrorCode());
        assertNull(rec.got.get("viewer"));
    }

    @Test
    public void startPlaysWithLinesChatPagesAndDraws() throws Exception {
        DocView docView = new DocView(app);
        play("REC0001", docView);
        // REC0001 is seeded with two lines, each with video and audio.
        assertEquals(2, rec.got.get("lines"));
        assertEquals(2, rec.got.get("audioLines"));
        assertEquals(60000, player.getDuration());
        // onInitFinished and the page list can come after playback starts, so they are awaited on
        // their own.
        await("chat, Q&A and pages", 0, () -> rec.got.containsKey("init") && rec.got.containsKey("pages"));
        assertEquals(2, rec.got.get("chat"));
        assertEquals(1, rec.got.get("qa"));
        assertEquals(2, rec.got.get("pages"));
        assertEquals(1, rec.got.get("broadcast"));

        // the doc timer (real time) follows the position (the looper clock, held until page 1 shows):
        // page 1 from 30 s, its draw from 40 s, a later tick, so the page's animation (35 s, shown
        // 800 ms after its tick or dropped by the next tick) cannot come after the draw
        docView.getWebView().dpLoadComplete();
        android.webkit.WebView web = (android.webkit.WebView) docView.getWebView().getView();
        // 36 s lies past page 1 (30 s) and the animation (35 s) but before the draw (40 s).
        player.seekTo(36000);
        await("page 1", 0, () -> Integer.valueOf(1).equals(rec.got.get("page")));
        // Advances 100 ms a round until 40 s, the draw's time.
        await("40 s", 100, () -> player.getCurrentPosition() >= 40000);
        // Small 10 ms steps while the real-time timer ticks; the script evaluated last must hold
        // cacheHistoryDraws and the number 16711680 from the seeded draw.
        await("draw shown", 10, () -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).matches("(?s).*cacheHistoryDraws.*16711680.*"));
    }

    @Test
    public void pauseResumeSeekSpeedStop() throws Exception {
        play("REC0001", null);
        // sockets_ polls the server's count of open sockets, so each wait checks that the replay's
        // socket reached its new state.
        await("socket", 0, () -> sockets_(1));
        // Pausing must stop the player and also close the replay's socket.
        replay.pause();
        assertFalse(player.isPlaying());
        await("socket dropped", 0, () -> sockets_(0));
        replay.start();
        assertTrue(player.isPlaying());
        await("socket again", 0, () -> sockets_(1));
        // The seek goes through the player directly; the replay follows the player's position.
        player.seekTo(20000);
        await("seek", 0, () -> player.getCurrentPosition() >= 20000);
        replay.setSpeed(1.5f);
        assertEquals(1.5f, replay.getSpeed(), 0.001);
        // stop must leave the player IDLE and the server with no open socket.
        replay.stop();
        assertFalse(player.isPlaying());
        assertEquals(DWReplayPlayer.State.IDLE, player.getPlayerState());
        await("socket closed", 0, () -> sockets_(0));
        // started again after stop: a new socket, which the next stop closes too
        replay.start();
        await("playing again", 0, () -> player.isPlaying() && sockets_(1));
        replay.stop();
        await("socket closed again", 0, () -> sockets_(0));
        // Destroyed here and set to null so tearDown does not destroy it again; afterwards the
        // player must be off the event bus.
        replay.onDestroy();
        replay = null;
        assertFalse(CCEventBus.getDefault().isRegistered(player));
    }

    @Test
    public void changeLine() throws Exception {
        play("REC0001", null);
        ReplayLineConfig config = new ReplayLineConfig();
        config.setReplayLineConfig(new ReplayLineParams(5));
        replay.changeLineWithPlayParameter(config, rec);
        config.setReplayLineConfig(new ReplayLineParams(1));
        replay.changeLineWithPlayParameter(config, rec);
        // A switch straight after the previous one is refused with -2; after the 3.1 s sleep
        // below, the same call returns 0.
        replay.changeLineWithNum(0, rec);
        assertEquals(List.of(-1, 0, -2), rec.lineResults);
        await("playing line 1", 0, () -> player.isPlaying());
        Thread.sleep(3100);
        replay.changeLineWithNum(0, rec);
        assertEquals(Integer.valueOf(0), rec.lineResults.get(3));
        assertEquals(0, rec.got.get("line"));
        // its media request made, so it cannot reach the next test's count
        await("playing line 0", 0, () -> player.isPlaying());
    }

    @Test
    public void playerErrorRetriesNextLinesThenReportsError() throws Exception {
        // Marks both lines of REPLAY0001 down, so every media request fails.
        admin("replay/lines?replay=REPLAY0001&down=0,1");
        // The media count runs across tests; taking the difference isolates this test's requests.
        int before = new JSONObject(admin("replay/stats")).getInt("media");
        play("REC0001", null);
        // The error reaches rec only after the retries, and its arrival is what ends the wait in
        // play.
        assertEquals(-10000, rec.got.get("playerError"));
        // the first try and three retries, alternating the two lines
        assertEquals(4, new JSONObject(admin("replay/stats")).getInt("media") - before);
    }

    @Test
    public void drmRecordPlaysThroughTheLocalProxy() throws Exception {
        play("REC0002", null);
        // The play URL points at a loopback port rather than the server, since REC0002 is the DRM
        // record.
        assertTrue(player.getPlayUrl().startsWith("http://127.0.0.1:"));
        assertEquals(60000, player.getDuration());
        assertNull(rec.got.get("playerError"));
    }

    @Test
    public void practiceInformation() throws Exception {
        login("REC0001");
        // A one-element array lets the lambda store the result.
        PracticeInfo[] got = new PracticeInfo[1];
        replay.getPracticeInformation("PR0001", info -> got[0] = info);
        await("practice", 0, () -> got[0] != null);
        assertEquals("PR0001", got[0].getId());
        assertEquals(3, got[0].getOptions().size());
    }

    @Test
    public void urlManagerFetchesValidatesAndCaches() throws Exception {
        Map<String, DWResponse> got = new ConcurrentHashMap<>();
        UrlCallback<DWResponse> callback = new UrlCallback<DWResponse>() {
            @Override public void onResultOk(DWResponse r) { got.put("ok", r); }
            @Override public void onError(DWResponse r) { got.put("error", r); }
        };
        // An unknown live id: the server answers with code 4003 and onError fires.
        URLManager.getInstance().getRePlayInfo("YOUR_USER_ID", "NO_SUCH_LIVE", "", callback);
        await("invalid", 0, () -> got.containsKey("error"));
        assertEquals(4003, got.get("error").getCode());
        // A failed lookup must not count as the replay URL having timed out.
        assertFalse(URLManager.getInstance().checkoutRePlayUrlTimeout());
        // The mobilesdk count tracks requests to the replay info endpoint.
        int before = new JSONObject(admin("replay/stats")).getInt("mobilesdk");
        // The same lookup runs twice; the count check after the loop shows that only one of them
        // reached the server.
        for (int i = 0; i < 2; i++) {
            got.clear();
            URLManager.getInstance().getRePlayInfo("YOUR_USER_ID", "LIVE0001", "REC0001", callback);
            await("valid", 0, () -> got.containsKey("ok"));
            assertTrue(((ReplayResultInfo) got.get("ok")).getSecurePlayUrl().endsWith("/replay/REPLAY0001/video/0.mp4"));
        }
        assertEquals(before + 1, new JSONObject(admin("replay/stats")).getInt("mobilesdk"));
        assertFalse(URLManager.getInstance().checkoutRePlayUrlTimeout());
        // Released so this singleton's state does not reach later tests.
        URLManager.getInstance().release();
    }

    @Test
    public void socketManagerConnectsAndDisconnects() throws Exception {
        login("REC0001");
        // The session id in the socket URL is the logged-in viewer's key.
        String url = "https://socket.live-service.example:8443/replay?roomid=ROOM0001&sessionid=" + replay.getViewer().getKey();
        SocketManager sockets = new SocketManager();
        sockets.initSocketIO(url);
        await("connected", 0, () -> sockets_(1));
        // disConnectSocket is called again on each round until the server counts no socket.
        await("disconnected", 0, () -> {
            sockets.disConnectSocket(url);
            return sockets_(0);
        });
    }

    @Test
    public void lineListsOfTheirOwnLengths() throws Exception {
        // REC0003 has two video lines and one audio line: audio only on line 1 is refused
        play("REC0003", null);
        ReplayLineConfig config = new ReplayLineConfig();
        config.setReplayLineConfig(new ReplayLineParams(1));
        config.setDisableVideo(true);
        replay.changeLineWithPlayParameter(config, rec);
        assertEquals(List.of(-1), rec.lineResults);
        replay.onDestroy();

        // REC0004 has no video line: the app hears so, and the player gets the empty URL and fails
        rec = new Rec();
        play("REC0004", null);
        assertEquals(ErrorCode.GET_PLAY_URL_FAILED, ((DWLiveException) rec.got.get("exception")).getErrorCode());
        assertEquals(-10000, rec.got.get("playerError"));
    }

    @Test
    public void docViewBeforeLoginThenRotation() {
        replay = DWLiveReplay.getInstance();
        replay.setReplayParams(rec, app, new DWReplayPlayer(app), new DocView(app));
        replay.docApplyNewConfig(app.getResources().getConfiguration());
        assertNull(replay.getTemplateInfo());
    }

    /**
     * Any failure reading the count counts as no match, so await keeps polling.
     */
    static boolean sockets_(int n) {
        try {
            return new JSONObject(admin("replay/stats")).getInt("sockets") == n;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void pageInfoOutOfOrderWithEqualTimes() throws Exception {
        // REC0005: 32 page changes, not in time order, many at the same second
        ReplayPageInfoHandler pages = new ReplayPageInfoHandler();
        pages.setReplayParams(true, new HashMap<>(Map.of("userid", "YOUR_USER_ID", "roomid", "ROOM0001", "liveid", "LIVE0005", "recordid", "REC0005")));
        // The assert follows directly, so the page list must reach rec before requestMainInfo
        // returns.
        pages.requestMainInfo(app, rec);
        // All 32 changes arrive; none is dropped for sharing a time.
        assertEquals(32, rec.got.get("pages"));
    }

    @Test
    public void drawHandlerLoadsOnceThenInRangesAfterRelease() throws Exception {
        Map<String, String> params = new HashMap<>(Map.of("userid", "YOUR_USER_ID", "roomid", "ROOM0001", "liveid", "LIVE0001", "recordid", "REC0001"));
        // requestFinished is private, so it is read by reflection to tell when the draw data has
        // loaded.
        Field finished = DrawManager.class.getDeclaredField("requestFinished");
        finished.setAccessible(true);
        DocWebView web = new DocView(app).getWebView();
        ReplayDrawHandler handler = new ReplayDrawHandler();
        // 0 slices: one request; then the same handler, released and given params again, in 2 ranges
        for (int slices : new int[]{0, 2}) {
            handler.setReplayParams(params);
            // 60 and the slice count: 0 asks for the draws in one request, 2 in two ranges.
            handler.setDrawSuggestInfo(60, slices);
            handler.requestDraw();
            await("draws of " + slices, 0, () -> {
                try {
                    return finished.getBoolean(DrawManager.get());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            // REC0001's one draw, at 40 s on page 1, from the loaded data
            assertEquals("[1]", ids(DrawManager.get().showDocDraw(web, "DOC0001", "no-snapshot", 60, 1, 30)));
            // Released before the next round, so that round's params start a new load.
            handler.release();
        }
        // DrawManager is a singleton; released so these draws do not reach the next test that uses
        // it.
        DrawManager.get().release();
    }

    @Test
    public void drawManagerKeepsOrderOfEqualTimesAndClears() throws Exception {
        // A type 8 record with an empty docid, which the test uses as the clear for its page-0
        // rows.
        String clear = "{ \"docid\" : \"\", \"page\" : 0, \"type\" : 8 }";
        JSONArray records = new JSONArray();
        // Rows of id, time in seconds and pageNum: three draws at 10 s, a clear at 15 s, a draw at
        // 20 s and a clear at 40 s.
        int[][] idTimePage = {{1, 10, 1}, {2, 10, 1}, {3, 10, 1}, {4, 15, 0}, {5, 20, 1}, {6, 40, 0}};
        for (int[] r : idTimePage) {
            records.put(new JSONObject().put("id", r[0]).put("time", r[1]).put("pageNum", r[2])
                    .put("data", r[2] == 0 ? clear : "{\"type\":2,\"page\":1}"));
        }
        DrawManager manager = DrawManager.get();
        manager.addDrawData(records);
        // Marks loading as done, so showDocDraw answers from the data just added.
        manager.setDrawRequestFinish();
        DocWebView web = new DocView(app).getWebView();
        // the draws of one second in the order they came, the clear at 15 s between 10 s and 20 s
        assertEquals("[1, 2, 3, 4, 5]", ids(manager.showDocDraw(web, "DOC0001", "R", 30, 1, 0)));
        // the clear at 40 s with every draw of the page already shown
        assertEquals("[6]", ids(manager.showDocDraw(web, "DOC0001", "R", 50, 1, 0)));
        manager.release();
    }

    /** The record ids of the draws given to the page, in order. */
    static String ids(JSONArray draws) throws Exception {
        // Each element's drawData is itself a JSON string, parsed again to read its id.
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < draws.length(); i++) {
            ids.add(new JSONObject(draws.getJSONObject(i).getString("drawData")).getLong("id"));
        }
        return ids.toString();
    }
}
