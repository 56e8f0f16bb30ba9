/*
 * Checks that a login report from ReportLogUtils reaches the stub server carrying the room,
 * viewer, account, result code and app version. The test sets up the singleton, feeds it a
 * successful login answer and idles the main looper. It then uses joinReport to poll the server's
 * admin list of join reports until one with the test's room id appears.
 */
package com.bokecc.sdk.mobile.live.util.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the stub server (stubs/server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class ReportLogUtilsTest {

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s plus request time). Each pass fetches every
     * join report and returns the body of the first one whose roomid matches. If none appears it
     * returns null, which the caller's assertNotNull turns into a failure.
     */
    static JSONObject joinReport(String roomId) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (InputStream in = new URL("http://localhost/admin/reports?type=join").openStream()) {
                JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int j = 0; j < list.length(); j++) {
                    JSONObject body = list.getJSONObject(j).getJSONObject("body");
                    if (roomId.equals(body.optString("roomid"))) {
                        return body;
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void loginReportCarriesRoomAndViewer() throws Exception {
        // The nanoTime suffix makes the room id new on each run, so a report left on the server by
        // an earlier run cannot match.
        String roomId = "ROOM" + System.nanoTime();
        ReportLogUtils reports = ReportLogUtils.getInstance();
        reports.init("3.11.2", RuntimeEnvironment.getApplication());
        reports.setBaseData(roomId, "ACCOUNT1", 0);
        reports.startLogin();
        // The viewer id VIEWER1 in this login answer is what the report is expected to carry as
        // userid.
        reports.reportLogin("{\"success\":true,\"msg\":\"\",\"datas\":{\"viewer\":{\"id\":\"VIEWER1\",\"name\":\"Tom\",\"key\":\"K\"}}}");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject join = joinReport(roomId);
        assertNotNull(join);
        assertEquals("VIEWER1", join.getString("userid"));
        assertEquals("ACCOUNT1", join.getString("appid"));
        assertEquals(200, join.getInt("code"));
        assertEquals("2001", join.getString("business"));
        assertEquals("3.11.2", join.getString("appVer"));
    }
}
