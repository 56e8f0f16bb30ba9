/*
 * Drives the singleton DWLiveLocalReplay over the two sample folder layouts under Robolectric, and
 * collects its callbacks in a Recorder. Each test passes a listener, a DWReplayPlayer, an optional
 * DocView and a folder path to setReplayParams, then calls start. It then steps the main looper
 * with waitFor until the expected callbacks have arrived. The singleton carries state between
 * tests, so setUp wakes the event bus first and tearDown destroys the replay and drains the
 * looper. The third test builds temporary folders with 32 page changes and checks how equal times
 * are ordered in both layouts.
 */
package com.bokecc.sdk.mobile.live.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayBroadCastMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayChatMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayPageInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayQAMsg;
import com.bokecc.sdk.mobile.live.widget.DocView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmap;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Offline replay of the sample folders in src/test/resources/replay: the unpacked layout
 * (template.json ...) and the meta.json layout.
 */
@RunWith(RobolectricTestRunner.class)
public class DWLiveLocalReplayTest {

    /** What the replay reports to the app. */
    static class Recorder implements DWLiveLocalReplayListener {
        /**
         * Set by the single-value callbacks, each call replacing the last value; null until that
         * callback arrives, which the page-info waits rely on.
         */
        TemplateInfo template;
        RoomInfo room;
        TreeSet<ReplayChatMsg> chat;
        TreeSet<ReplayQAMsg> qa;
        ArrayList<ReplayPageInfo> pageInfos;
        ArrayList<ReplayBroadCastMsg> broadcasts;
        /**
         * Page changes and exceptions accumulate instead; copy-on-write lists let the waiting loop
         * read their size while callbacks add to them.
         */
        final List<String> pages = new CopyOnWriteArrayList<>();
        final List<DWLiveException> errors = new CopyOnWriteArrayList<>();

        public void onChatMessage(TreeSet<ReplayChatMsg> tss) { chat = tss; }
        public void onQuestionAnswer(TreeSet<ReplayQAMsg> tss) { qa = tss; }
        public void onInfo(TemplateInfo templateInfo, RoomInfo roomInfo) { template = templateInfo; room = roomInfo; }
        public void onPageChange(String docId, String docName, int pageNum, int docTotalPage) {
            // Each change becomes one docId/docName/pageNum/total string, such as
            // DOC0001/lesson1.pdf/0/2 for the first of two pages, so one assertEquals checks a
            // whole change.
            pages.add(docId + "/" + docName + "/" + pageNum + "/" + docTotalPage);
        }
        public void onPageInfoList(ArrayList<ReplayPageInfo> list) { pageInfos = list; }
        public void onBroadCastMessage(ArrayList<ReplayBroadCastMsg> bclist) { broadcasts = bclist; }
        public void onInitFinished() { }
        public void onException(DWLiveException exception) { errors.add(exception); }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    static String folder(String name) throws Exception {
        // Turns a folder under the test resources' replay directory into the absolute path that
        // setReplayParams takes; a missing folder makes getResource return null and this line
        // throw.
        return new File(DWLiveLocalReplayTest.class.getResource("/replay/" + name).toURI()).getAbsolutePath();
    }

    /**
     * Runs the main looper until cond holds, its clock (the player's position) moved step ms a
     * round: the doc timer ticks in real time, so a held position is the one its next tick sees.
     */
    static void waitFor(String what, long step, BooleanSupplier cond) {
        // A 40 s real-time limit bounds each wait, whatever the looper's clock does.
        long end = System.currentTimeMillis() + 40000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Advances the looper clock by step ms and runs what falls due; with step 0 it runs
            // only what is already due, so the clock and the position stay put.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                // The real sleep gives the doc timer, which ticks in real time, a chance to run
                // between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** What the doc image view shows, as Robolectric describes its bitmap. */
    static String shown(DocView docView) {
        // With no drawable set the result is the empty string, so the contains checks fail until a
        // page image appears.
        BitmapDrawable drawable = (BitmapDrawable) docView.getImageView().getDrawable();
        // The description names the loaded image and the drawing operations done on the bitmap,
        // which is what the checks search for.
        return drawable == null ? "" : ShadowBitmap.visualize(drawable.getBitmap());
    }

    @Before
    public void setUp() throws Exception {
        // Runs before any replay is made, so a MAIN event stranded by an earlier test cannot stall
        // the bus this test uses.
        ReplayTestSupport.wakeBus();
    }

    @After
    public void tearDown() {
        // The replay is a singleton, so its player and timers would reach the next test unless
        // destroyed here; idling then runs what onDestroy queued.
        DWLiveLocalReplay.getInstance().onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineFolderReplaysWithChatQaPagesAndDraws() throws Exception {
        DWReplayPlayer player = new DWReplayPlayer(context);
        // On a screen, as in the app: the doc views draw through View.post.
        DocView docView = new DocView(context);
        // setContentView attaches the DocView to a window; posted draws on a view that is not
        // attached wait until it is attached.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(docView);
        Recorder rec = new Recorder();
        DWLiveLocalReplay replay = DWLiveLocalReplay.getInstance();
        replay.setReplayParams(rec, player, docView, folder("offline"));
        replay.start();

        // The page image from image/DOC0001/0.jpg, with the draw of second 1 on it from 1 s.
        waitFor("page 0", 0, () -> rec.pages.size() == 1 && shown(docView).contains("image/DOC0001/0.jpg"));
        // Advances 100 ms a round until the position reaches 1 s, the time of the sample's first
        // draw.
        waitFor("1 s", 100, () -> player.getCurrentPosition() >= 1000);
        // Step 0 again holds the position at 1 s while the real-time doc timer draws, after which
        // the bitmap description names a Path.
        waitFor("its draw", 0, () -> shown(docView).contains("Path"));
        assertTrue(shown(docView).contains("image/DOC0001/0.jpg"));
        assertEquals("video + doc + chat + qa", rec.template.getName());
        assertEquals("Offline class", rec.room.getName());
        assertEquals("Recorded class 1", rec.room.getBaseRecordInfo().getTitle());
        assertEquals("2026-12-15 09:00:10", replay.getReplayLiveInfo().getEndTime());
        assertEquals("Recording starts", rec.broadcasts.get(0).getContent());
        assertEquals("Welcome back", rec.chat.first().getContent());
        assertEquals("Hi", rec.chat.last().getContent());
        assertEquals(1, rec.qa.size());
        assertEquals(1, rec.qa.first().getReplayAnswerMsgs().size());
        assertEquals(2, rec.pageInfos.size());
        assertEquals(10000, player.getDuration());
        assertEquals("DOC0001/lesson1.pdf/0/2", rec.pages.get(0));

        // At 3 s the second page info is due, which gives a second page change with pageNum 1.
        waitFor("3 s", 100, () -> player.getCurrentPosition() >= 3000);
        waitFor("page 1", 0, () -> rec.pages.size() == 2);
        assertEquals("DOC0001/lesson1.pdf/1/2", rec.pages.get(1));
        // A rewind puts page 0 back.
        player.seekTo(0);
        waitFor("page 0 again", 0, () -> rec.pages.size() == 3);
        assertEquals("DOC0001/lesson1.pdf/0/2", rec.pages.get(2));
        assertTrue(rec.errors.isEmpty());
    }

    @Test
    public void metaFolderLoadsAndFailuresReachTheApp() throws Exception {
        // meta.json layout, without a media file: the data arrives, and the player's error reaches
        // its error listener after the local retries.
        DWReplayPlayer player = new DWReplayPlayer(context);
        // Player errors arrive through the player's own listener, not through rec.errors, so they
        // are collected apart.
        final List<Integer> playerErrors = new CopyOnWriteArrayList<>();
        player.setOnErrorListener((mp, what, extra) -> playerErrors.add(what));
        Recorder rec = new Recorder();
        DWLiveLocalReplay replay = DWLiveLocalReplay.getInstance();
        replay.setReplayParams(rec, player, new DocView(context), folder("offline-meta"));
        replay.start();
        // Waits for both the data callbacks and at least one player error; the player error comes
        // only after its retries of the missing media.
        waitFor("meta data and the player error", 0, () -> rec.pageInfos != null && !playerErrors.isEmpty());
        assertEquals("Offline class", rec.room.getName());
        assertEquals(2, rec.chat.size());
        assertEquals("The agenda.", rec.qa.first().getReplayAnswerMsgs().first().getContent());
        assertEquals("2026-12-15 09:00:10", replay.getReplayLiveInfo().getEndTime());
        // The missing media shows up only as a player error; the replay listener gets no
        // exception.
        assertTrue(rec.errors.isEmpty());

        // A folder with neither template.json nor meta.json.
        File empty = Files.createTempDirectory("replay").toFile();
        // A null DocView is passed here; only the failure path is under test.
        replay.setReplayParams(rec, player, null, empty.getAbsolutePath());
        replay.start();
        waitFor("onException", 0, () -> !rec.errors.isEmpty());
        // With neither layout present, start reports PROCESS_FAIL through onException.
        assertEquals(ErrorCode.PROCESS_FAIL, rec.errors.get(0).getErrorCode());
        // delete succeeds only because nothing was written into the directory.
        empty.delete();
    }

    @Test
    public void manyPageChangesAtTheSameSecondAreSorted() throws Exception {
        // Two lists of 16 page changes one after the other (8 at second 0, 8 at second 1 each),
        // in the unpacked layout and in meta.json.
        File offline = new File(folder("offline"));
        // One page change from the sample serves as a template; each copy keeps its fields and
        // gets a new time.
        JSONObject page = new JSONArray(Files.readString(new File(offline, "pageChange.json").toPath())).getJSONObject(0);
        JSONArray pages = new JSONArray();
        for (int i = 0; i < 32; i++) {
            // i % 16 / 8 gives 0 for i 0..7 and 16..23 and 1 for 8..15 and 24..31. That makes two
            // runs of eight zeros then eight ones, so sorted by time the list is 16 zeros then 16
            // ones.
            pages.put(new JSONObject(page.toString()).put("time", i % 16 / 8));
        }
        File unpacked = Files.createTempDirectory("replay").toFile();
        // Copies the top-level files of the unpacked sample, then overwrites its pageChange.json
        // with the 32 entries.
        for (File f : offline.listFiles(File::isFile)) {
            Files.copy(f.toPath(), new File(unpacked, f.getName()).toPath());
        }
        Files.writeString(new File(unpacked, "pageChange.json").toPath(), pages.toString());
        File metaDir = Files.createTempDirectory("replay").toFile();
        JSONObject meta = new JSONObject(Files.readString(new File(folder("offline-meta"), "meta.json").toPath()));
        // In the meta layout the page changes sit under datas.meta.pageChange, which is replaced
        // here with the same 32 entries.
        meta.getJSONObject("datas").getJSONObject("meta").put("pageChange", pages);
        Files.writeString(new File(metaDir, "meta.json").toPath(), meta.toString());

        for (File dir : new File[] {unpacked, metaDir}) {
            Recorder rec = new Recorder();
            // Each round uses a fresh recorder, player and DocView with the same singleton;
            // setReplayParams followed by start switches the folder.
            DWLiveLocalReplay.getInstance().setReplayParams(rec, new DWReplayPlayer(context), new DocView(context), dir.getPath());
            DWLiveLocalReplay.getInstance().start();
            // Stops at page infos or at an error, so a failure shows in the next assert rather
            // than as a timeout.
            waitFor("page infos", 0, () -> rec.pageInfos != null || !rec.errors.isEmpty());
            assertTrue(rec.errors.isEmpty());
            assertEquals(32, rec.pageInfos.size());
            // Indices 15 and 16 are the boundary in the sorted list: every time-0 change must come
            // before every time-1 change.
            assertEquals(0, rec.pageInfos.get(15).getTime());
            assertEquals(1, rec.pageInfos.get(16).getTime());
        }
    }
}
