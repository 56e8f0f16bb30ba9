/*
 * Drives the push demo's activities under Robolectric as a manual run, not an assertion test. run
 * prepares cameras, grants the camera, audio and storage permissions and starts PushStartActivity.
 * It keeps the started activities as a stack. Each round runs the main looper, then pops a
 * finished top or pushes a newly started activity; otherwise it prints changed window texts and
 * the newest toast. It stops at the time limit or when the stack is empty, then destroys the
 * remaining activities from the top down.
 */
package com.bokecc.dwlivedemo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bokecc.dwlivedemo.activity.PushStartActivity;
import com.bokecc.sdk.mobile.push.PushTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Start command of the push demo flow (not a test; run it by name, see README):
 * PushStartActivity with the extras room_id, username, password (system properties), the permissions granted,
 * then PushActivity; runs the main looper for -Dseconds (default 30) and prints the screen's texts (activity and
 * popups) when they change, toasts and the SDK callbacks the screens log.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDemo {

    /**
     * Unlike LiveDemo's version, each entry names the view's class and keeps the text as it is,
     * without trimming it or replacing newlines.
     */
    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void run() throws Exception {
        // Sends every log line to standard output as it is written, so SDK callbacks appear
        // alongside the screen lines.
        ShadowLog.stream = System.out;
        PushTestSupport.addCameras();
        Context app = RuntimeEnvironment.getApplication();
        // Granted up front so the activities find the permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, PushStartActivity.class).putExtra("room_id", System.getProperty("room_id"))
                .putExtra("username", System.getProperty("username")).putExtra("password", System.getProperty("password"));
        System.out.println("== start " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        List<ActivityController<? extends Activity>> started = new ArrayList<>();
        started.add(Robolectric.buildActivity(PushStartActivity.class, intent).setup());
        long end = System.currentTimeMillis() + Long.getLong("seconds", 30) * 1000;
        String lastScreen = "", lastToast = null;
        // Ends early once every started activity has finished, because the stack is then empty.
        while (System.currentTimeMillis() < end && !started.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = started.get(started.size() - 1).get();
            Intent next = shadowOf(top).getNextStartedActivity();
            // A finished top with no successor is popped, and the next round inspects the activity
            // beneath it, the screen that started it.
            if (top.isFinishing() && next == null) {
                System.out.println("== finished " + top.getClass().getSimpleName());
                started.remove(started.size() - 1).pause().stop().destroy();
                continue;
            }
            if (next != null) {
                // When a finishing activity started the next one, it is removed before the new one
                // is pushed; an activity that stays open remains below the new one.
                if (top.isFinishing()) {
                    started.remove(started.size() - 1).pause().stop().destroy();
                }
                System.out.println("== start " + next.getComponent().getShortClassName() + " " + next.getExtras());
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                started.add(Robolectric.buildActivity(cls, next).setup());
                continue;
            }
            List<String> screen = new ArrayList<>();
            // Every root view known to the window manager is listed, so dialogs and popup windows
            // appear alongside activity windows.
            ShadowWindowManagerImpl wm = Shadow.extract(top.getSystemService(Context.WINDOW_SERVICE));
            for (View root : wm.getViews()) {
                List<String> window = new ArrayList<>();
                texts(root, window);
                // Windows without visible text are left out; a root is named after the started
                // activity whose decor view it is, and otherwise "popup".
                if (!window.isEmpty()) {
                    String name = "popup";
                    for (ActivityController<? extends Activity> c : started) {
                        if (root == c.get().getWindow().getDecorView()) name = c.get().getClass().getSimpleName();
                    }
                    screen.add(name + " " + window);
                }
            }
            // The whole screen prints only when the text of some window has changed.
            if (!screen.toString().equals(lastScreen)) {
                lastScreen = screen.toString();
                System.out.println("== screen: " + lastScreen);
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                lastToast = toast;
                System.out.println("== toast: " + toast);
            }
            Thread.sleep(50);
        }
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
        PushTestSupport.run(1000);
        System.out.println("== done");
    }
}
