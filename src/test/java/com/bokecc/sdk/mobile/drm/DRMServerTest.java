/*
 * Fetches an encrypted replay segment through the local DRMServer proxy and compares it byte for
 * byte with the unencrypted segment of the twin record. Login and play requests supply the secure
 * URL and the token, and the static DESUtil.token is switched between the right and a wrong value
 * around the proxy requests. Checks cover a full 200 body, a ranged 206 body, a 400 on a wrong
 * token, and a broken stream until reset.
 */
package com.bokecc.sdk.mobile.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local DRM proxy against the stub server's encrypted record (REPLAY0002) and its plain twin (REPLAY0001). */
@RunWith(RobolectricTestRunner.class)
public class DRMServerTest {

    /**
     * Returns the body and passes the HTTP status out through status[0]; for codes of 400 and up
     * the body comes from the error stream, which may be null, and then the result is an empty
     * array.
     */
    static byte[] get(String url, String range, int[] status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        status[0] = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = status[0] < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) in.transferTo(out);
        }
        return out.toByteArray();
    }

    @Test
    public void proxyDecryptsResumesAndRefuses() throws Exception {
        int[] st = new int[1];
        String view = "https://view.live-service.example/api/replay/";
        JSONObject login = new JSONObject(new String(get(view + "login?userid=YOUR_USER_ID&roomid=ROOM0001&recordid=REC0002&viewername=t", null, st)))
                .getJSONObject("datas");
        JSONObject data = new JSONObject(new String(get(view + "play?accountId=YOUR_USER_ID&videoid=" + login.getJSONObject("live")
                .getString("encryptRecordvideoId") + "&recordId=" + login.getString("encryptRecordId") + "&token="
                + login.getString("sessionId"), null, st))).getJSONObject("data");
        String secureUrl = data.getJSONArray("video").getJSONObject(0).getString("secureplayurl");
        byte[] plain = get("https://cdn.live-service.example/replay/REPLAY0001/video/0.mp4", null, st);

        DRMServer server = new DRMServer();
        server.start();
        String local = "http://127.0.0.1:" + server.getPort() + "/?url=" + URLEncoder.encode(secureUrl, "UTF-8");
        try {
            DESUtil.token = data.getString("pcmtoken");
            assertArrayEquals(plain, get(local, null, st));
            assertEquals(200, st[0]);
            // A Range from offset 101 must yield a 206 and exactly the plain bytes from index 101
            // to the end.
            assertArrayEquals(Arrays.copyOfRange(plain, 101, plain.length), get(local, "bytes=101-", st));
            assertEquals(206, st[0]);

            DESUtil.token = "not-the-token";
            get(local, null, st);
            assertEquals(400, st[0]);

            DESUtil.token = data.getString("pcmtoken");
            // After the current stream is cut, the next body differs from the plain bytes, and
            // only reset brings back a full match.
            server.disconnectCurrentStream();
            assertFalse(Arrays.equals(plain, get(local, null, st)));
            server.reset();
            assertArrayEquals(plain, get(local, null, st));
        } finally {
            server.stop();
        }
    }
}
