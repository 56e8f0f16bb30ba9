/*
 * Runs the login-to-playback flow against a server on localhost, setting the room's live status
 * through its admin address. One test logs into a good room and follows LiveStartActivity into
 * LivePlayActivity, then gives the video view a surface and waits for playback messages. The other
 * test logs into an unknown room and expects the server's own error message as a toast, with no
 * activity started. tearDown destroys the play activity and sets the status back to 1.
 */
package com.bokecc.dwlivedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.widget.TextView;

import com.bokecc.dwlivedemo.activity.LivePlayActivity;
import com.bokecc.dwlivedemo.activity.LiveStartActivity;
import com.bokecc.sdk.mobile.live.DWHttpRequest;
import com.bokecc.sdk.mobile.push.PushTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The live demo flow as the app runs it (DWApplication, LiveStartActivity, LivePlayActivity) against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveFlowTest {

    /**
     * Kept as a field so tearDown can destroy it even when an assertion fails partway through.
     */
    ActivityController<LivePlayActivity> play;

    @After
    public void tearDown() throws Exception {
        if (play != null) {
            play.pause().stop().destroy();
        }
        // Restores status 1 after every test, so a test that changes the status does not affect
        // the next one.
        setLive(1);
    }

    static void setLive(int status) throws Exception {
        PushTestSupport.http("http://localhost/admin/live?room=ROOM0001&status=" + status, "");
    }

    static Intent login(String room, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), LiveStartActivity.class).putExtra("room_id", room)
                .putExtra("viewer_name", name).putExtra("viewer_custom_info", "");
    }

    /** Runs the main looper along with the clock until done (at most 15 s). */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round; each round runs 20 ms of looper time and
        // sleeps 20 ms, and after 15000 ms of wall-clock time it fails with "no " followed by the
        // label.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void goodRoomPlaysWithMarqueeAndStatus() throws Exception {
        // Status 0 is set before login, and the status view is expected to show PLAYING
        // afterwards.
        setLive(0);
        LiveStartActivity start = Robolectric.buildActivity(LiveStartActivity.class, login("ROOM0001", "Zhang San")).setup().get();
        // Waits for LiveStartActivity to start its next activity; peeking leaves the intent in
        // place for getNextStartedActivity below.
        await("LivePlayActivity started", () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LivePlayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        play = Robolectric.buildActivity(LivePlayActivity.class, next).setup();
        LivePlayActivity activity = play.get();
        // The marquee shows the viewer name given at login.
        assertEquals("跑马灯：Zhang San", ((TextView) activity.findViewById(R.id.live_marquee)).getText().toString());
        // the display hands the video view its surface
        TextureView video = activity.findViewById(R.id.live_video);
        // The surface is reported at 320 by 200.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 200);
        TextView status = activity.findViewById(R.id.live_status);
        TextView messages = activity.findViewById(R.id.live_messages);
        // Waits for the player's prepared message, then checks the status text and the chat line
        // from the server.
        await("player prepared", () -> messages.getText().toString().contains("播放器准备完成"));
        assertEquals("直播状态：PLAYING", status.getText().toString());
        assertTrue(messages.getText().toString(), messages.getText().toString().contains("Teacher Wang：Hello everyone"));
    }

    @Test
    public void unknownRoomToastsTheServersMessage() throws Exception {
        // The expected message is fetched from the server first, with a 5000 ms timeout, so the
        // test compares against whatever text the server returns rather than a fixed one.
        String answer = DWHttpRequest.retrieve("https://view.live-service.example/api/room/login?userid=YOUR_USER_ID&roomid=NO_SUCH_ROOM&viewername=x", 5000);
        String msg = new JSONObject(answer).getString("msg");
        LiveStartActivity start = Robolectric.buildActivity(LiveStartActivity.class, login("NO_SUCH_ROOM", "x")).setup().get();
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(msg));
        // A failed login leaves LiveStartActivity open and starts nothing.
        assertFalse(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
