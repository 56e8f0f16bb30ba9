package com.bokecc.sdk.mobile.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Shared steps of the push tests: a device with two cameras, the stub server's admin calls, waiting on the main looper. */
public final class PushTestSupport {

    private PushTestSupport() {
    }

    /** The test device: a back camera 0 and a front camera 1. */
    public static void addCameras() {
        ShadowCamera.clearCameraInfo();
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** A condition to wait for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (fails after timeoutMs). */
    public static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for ms milliseconds. */
    public static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Calls the stub server: GET (body null) or POST; answers the body text. */
    public static String http(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Admin: emits an event to a room (to = a user id or null) with a payload as text. */
    public static void emit(String room, String event, String to, String body) throws Exception {
        http("http://localhost/admin/emit?room=" + room + "&event=" + event + "&as=string" + (to == null ? "" : "&to=" + to), body);
    }

    /** Admin: the room's push settings and current live. */
    public static JSONObject push(String room, String set) throws Exception {
        return new JSONObject(http("http://localhost/admin/push?room=" + room + (set == null ? "" : "&" + set), ""));
    }

    /** The viewer's play call for the room: {status, liveId, ...}. */
    public static JSONObject play(String room) throws Exception {
        return new JSONObject(http("http://zeus.live-service.example/api/rtmp/play?roomid=" + room + "&userid=YOUR_USER_ID", null))
                .getJSONObject("live");
    }
}
