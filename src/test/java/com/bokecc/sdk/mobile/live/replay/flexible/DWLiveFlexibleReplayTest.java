/*
 * Plays seeded recordings through the singleton DWLiveFlexibleReplay against the stub server. A
 * Recorder checks which callbacks arrive and in what order, and tests also check what the doc
 * WebView was last asked to load. Tests set a listener, and optionally a DocView and secure mode,
 * then call startPlayReplay with login info from login. They poll with waitFor, which advances the
 * main looper in step with real time. tearDown destroys the singleton so each test starts a new
 * session.
 */
package com.bokecc.sdk.mobile.live.replay.flexible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.widget.DocView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Flexible replay of the seeded recording REC0001 of room ROOM0001 against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class DWLiveFlexibleReplayTest {

    /** What the replay reports to the app, in order. */
    static class Recorder implements DWLiveFlexibleReplayListener {
        /**
         * Event callbacks append a name in arrival order; value callbacks also store their latest
         * argument in volatile fields, which the waiting loop reads.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile RoomInfo room;
        volatile TemplateInfo template;
        volatile TreeSet<ReplayChatMsg> chat;
        volatile TreeSet<ReplayQAMsg> qa;
        volatile long duration, playTime;

        public void onBufferStart() { calls.add("bufferStart"); }
        public void onBufferEnd() { calls.add("bufferEnd"); }
        public void onCompletion() { calls.add("completion"); }
        public void onDuration(long d) { duration = d; calls.add("duration"); }
        public void onPrepared() { calls.add("prepared"); }
        /**
         * Stores the time without adding to calls, so calls holds only discrete events.
         */
        public void onPlayTime(long t) { playTime = t; }
        public void onLogin(RoomInfo r, TemplateInfo t) { room = r; template = t; calls.add("login"); }
        public void onLoginFailed(String msg) { calls.add("loginFailed:" + msg); }
        public void onPlayStatusChange(boolean playing) { calls.add("playing:" + playing); }
        public void onChatMessage(TreeSet<ReplayChatMsg> msgs) { chat = msgs; calls.add("chat"); }
        public void onQuestionAnswer(TreeSet<ReplayQAMsg> msgs) { qa = msgs; calls.add("qa"); }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    static ReplayLoginInfo login(String recordId) {
        ReplayLoginInfo info = new ReplayLoginInfo();
        info.setUserId("YOUR_USER_ID");
        info.setRoomId("ROOM0001");
        info.setRecordId(recordId);
        info.setViewerName("Zhang San");
        return info;
    }

    /** Runs the main looper, its clock never ahead of real time and without jumps, until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) {
        // last is the real time at which the previous round ran. Each round advances the looper by
        // the real time that has passed, clamped to 1..50 ms, so a 12 ms round advances 12 ms.
        long start = System.currentTimeMillis(), last = start;
        while (!cond.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > 40000) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, Math.max(1, now - last))));
            last = now;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @After
    public void tearDown() {
        // The singleton must be destroyed so the next test's startPlayReplay begins a new session.
        DWLiveFlexibleReplay.getInstance().onDestroy();
    }

    /** Starts REC0001 (secure) with a doc view shown in an activity. */
    private DocView startWithDocView(DWLiveFlexibleReplay replay, Recorder rec) {
        DocView docView = new DocView(context);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(docView);
        replay.setDWLiveFlexibleReplayListener(rec);
        replay.setDocView(docView);
        replay.setSecure(true);
        replay.startPlayReplay(context, login("REC0001"));
        return docView;
    }

    private String lastDocUrl(DocView docView) {
        // Doc commands reach the WebView as javascript: URLs, so the tests compare the last loaded
        // URL whole.
        return shadowOf((WebView) docView.getWebView().getView()).getLastLoadedUrl();
    }

    @Test
    public void startPlaysToPreparedWithItsHistoryAndControls() {
        DWLiveFlexibleReplay replay = DWLiveFlexibleReplay.getInstance();
        Recorder rec = new Recorder();
        DocView docView = startWithDocView(replay, rec);

        // Q&A and a nonzero play time together show that the history has loaded and playback is
        // running.
        waitFor("history", () -> rec.qa != null && rec.playTime > 0);
        // login must be the first call, ahead of every player event.
        assertEquals("login", rec.calls.get(0));
        assertTrue(rec.calls.toString(), rec.calls.containsAll(List.of("duration", "prepared", "playing:true", "chat")));
        assertEquals("Stub live class", rec.room.getName());
        assertEquals("2026-12-15 09:01:00", replay.getReplayLiveInfo().getEndTime());
        assertEquals(60000, rec.duration);
        assertEquals("Welcome back", rec.chat.first().getContent());
        assertEquals("The agenda.", rec.qa.first().getReplayAnswerMsgs().first().getContent());

        replay.onPause();
        // onPause must report not playing as its last call.
        assertEquals("playing:false", rec.calls.get(rec.calls.size() - 1));
        long paused = rec.playTime;
        replay.changePlayerStatus(true);
        // At speed 2 the play time gets 1.5 s past the paused value well within the wait.
        replay.setPlaySpeed(2f);
        waitFor("progress after resuming", () -> rec.playTime > paused + 1500);

        // A drm record plays through the local DRM proxy (its secure URL, as secure is set).
        Recorder drm = new Recorder();
        replay.setDWLiveFlexibleReplayListener(drm);
        // The same singleton is started again with a new listener and record, with no onDestroy in
        // between.
        replay.startPlayReplay(context, login("REC0002"));
        // with its history, so its login thread is done before the next test
        waitFor("the drm record playing", () -> drm.playTime > 0 && drm.qa != null);
        assertEquals(60000, drm.duration);
    }

    @Test
    public void unknownRecordGivesLoginFailed() {
        Recorder rec = new Recorder();
        DWLiveFlexibleReplay.getInstance().setDWLiveFlexibleReplayListener(rec);
        DWLiveFlexibleReplay.getInstance().startPlayReplay(context, login("NO_SUCH_RECORD"));
        waitFor("onLoginFailed", () -> !rec.calls.isEmpty());
        // The message is passed as the assert's failure text, so a mismatch shows what arrived.
        assertTrue(rec.calls.get(0), rec.calls.get(0).startsWith("loginFailed:") && rec.calls.get(0).contains("回放不存在"));
    }

    @Test
    public void busyBoardIsSortedAndDispatched() {
        // REC0003: 20 draws, 4 page changes and 8 animation steps in its first 4 s, many at one second
        DWLiveFlexibleReplay replay = DWLiveFlexibleReplay.getInstance();
        Recorder rec = new Recorder();
        DocView docView = new DocView(context);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(docView);
        replay.setDWLiveFlexibleReplayListener(rec);
        replay.setDocView(docView);
        replay.startPlayReplay(context, login("REC0003"));
        // Step 4 of page 1; waiting for this exact URL to be the last one loaded shows the
        // second's steps were dispatched through to the last.
        String lastStep = "javascript:on_cc_live_dw_animation_change({\"docid\":\"DOC0001\",\"step\":4,\"page\":1})";
        waitFor("the last step of second 1", () -> lastStep.equals(lastDocUrl(docView)));
    }

    @Test
    public void rewindDispatchesThePassedDocItemsAgain() {
        DWLiveFlexibleReplay replay = DWLiveFlexibleReplay.getInstance();
        Recorder rec = new Recorder();
        DocView docView = startWithDocView(replay, rec);
        waitFor("prepared with history", () -> rec.qa != null && rec.playTime > 0);

        // Past the animation of second 35: it reaches the doc page.
        String animation = "javascript:on_cc_live_dw_animation_change({\"docid\":\"DOC0001\",\"step\":1,\"page\":1})";
        // 36 s lies just past the animation at 35 s.
        replay.setSeekPosition(36000);
        waitFor("the animation", () -> animation.equals(lastDocUrl(docView)));
        // Back to the start: the doc is cleared, and going forward again sends the animation again.
        replay.setSeekPosition(1000);
        // Play time under 30 s together with a different last URL shows that the seek back took
        // effect.
        waitFor("the rewind", () -> rec.playTime < 30000 && !animation.equals(lastDocUrl(docView)));
        replay.setSeekPosition(36000);
        waitFor("the animation again", () -> animation.equals(lastDocUrl(docView)));
    }
}
