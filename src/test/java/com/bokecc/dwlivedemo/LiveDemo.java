/*
 * Drives the live demo's activities under Robolectric as a manual run, not an assertion test. run
 * starts LiveStartActivity and then polls in a loop. Each round advances the main looper and
 * follows any newly started activity by building it and giving its video TextureView a surface.
 * Otherwise it prints changes in the visible texts, the newest toast and new log lines under the
 * LivePlayActivity tag. At the time limit it destroys the current activity.
 */
package com.bokecc.dwlivedemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bokecc.dwlivedemo.activity.LiveStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Start command of the live demo flow (not a test; run it by name, see README): LiveStartActivity with the extras
 * room_id, viewer_name, viewer_custom_info (system properties), then LivePlayActivity, whose video view gets its
 * surface as a display would give it; runs the main looper for -Dseconds (default 20) and prints the screen's texts
 * when they change, toasts and the SDK callbacks LivePlayActivity logs.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDemo {

    /**
     * Walks the view tree depth first; an invisible view is skipped along with its whole subtree,
     * and each non-empty TextView text is quoted and trimmed, with newlines shown as " | ".
     */
    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add("\"" + ((TextView) v).getText().toString().trim().replace("\n", " | ") + "\"");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void run() throws Exception {
        // viewer_custom_info defaults to an empty string, while room_id and viewer_name are passed
        // as null when their properties are unset.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveStartActivity.class)
                .putExtra("room_id", System.getProperty("room_id")).putExtra("viewer_name", System.getProperty("viewer_name"))
                .putExtra("viewer_custom_info", System.getProperty("viewer_custom_info", ""));
        System.out.println("== start LiveStartActivity " + intent.getExtras());
        ActivityController<? extends Activity> current = Robolectric.buildActivity(LiveStartActivity.class, intent).setup();
        // With -Dseconds=5 the deadline is 5000 ms of wall-clock time away; each round advances
        // the looper clock by 50 ms and then sleeps 50 ms.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000;
        String lastScreen = "", lastToast = null;
        int logged = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Activity top = current.get();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                System.out.println("== start " + next.getComponent().getShortClassName() + " " + next.getExtras());
                // A start activity that has finished is destroyed; otherwise its controller is
                // simply replaced.
                if (top.isFinishing()) {
                    current.pause().stop().destroy();
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                current = Robolectric.buildActivity(cls, next).setup();
                // Only an activity that has R.id.live_video gets a surface, passed at the view's
                // own width and height.
                TextureView video = current.get().findViewById(R.id.live_video);
                if (video != null) {
                    video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), video.getWidth(), video.getHeight());
                }
                // The new activity's screen is printed in the next round.
                continue;
            }
            List<String> screen = new ArrayList<>();
            texts(top.getWindow().getDecorView(), screen);
            // The lists are compared through their toString, so the screen prints only when some
            // text changes.
            if (!screen.toString().equals(lastScreen)) {
                lastScreen = screen.toString();
                System.out.println("== screen " + top.getClass().getSimpleName() + ": " + lastScreen);
            }
            String toast = ShadowToast.getTextOfLatestToast();
            // The same toast text shown again is not printed a second time.
            if (toast != null && !toast.equals(lastToast)) {
                lastToast = toast;
                System.out.println("== toast: " + toast);
            }
            List<ShadowLog.LogItem> callbacks = ShadowLog.getLogsForTag("LivePlayActivity");
            // logged counts the entries already printed, so each log line prints once even though
            // the full list is fetched every round.
            for (; logged < callbacks.size(); logged++) {
                System.out.println("== callback: " + callbacks.get(logged).msg);
            }
            Thread.sleep(50);
        }
        current.pause().stop().destroy();
        System.out.println("== done");
    }
}
