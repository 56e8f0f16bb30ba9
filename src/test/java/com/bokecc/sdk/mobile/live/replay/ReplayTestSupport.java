package com.bokecc.sdk.mobile.live.replay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;

/** What the replay tests share between tests of one JVM. */
public final class ReplayTestSupport {

    private ReplayTestSupport() {
    }

    /**
     * Robolectric empties the main looper when a test ends. A MAIN event that a timer or worker of
     * an earlier test queued on the bus just then leaves the bus's main poster waiting for a
     * message that is gone, and it delivers no MAIN event again. Handing it a message lets it hand
     * out what it holds (to the objects still registered, before this test makes its own) and
     * start afresh.
     */
    public static void wakeBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("mainThreadPoster");
        field.setAccessible(true);
        Handler poster = (Handler) field.get(CCEventBus.getDefault());
        poster.sendMessage(poster.obtainMessage());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
