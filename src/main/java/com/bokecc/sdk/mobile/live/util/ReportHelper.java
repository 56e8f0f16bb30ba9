package com.bokecc.sdk.mobile.live.util;

import com.bokecc.sdk.mobile.live.logging.ELog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Statistics reports (login, play, heartbeat of live and replay). Each report is one GET of
 * REPORT_URL + "/" + type + "?" + the caller's parameters, sent in order on a worker thread so
 * the caller never waits; a failed report is only logged.
 */
public class ReportHelper {
    private static final String TAG = ReportHelper.class.getSimpleName();
    private static final String REPORT_URL = "https://report.live-service.example/api/report";
    private static final int TIMEOUT = 5000;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void sendLiveLoginReport(Map<String, String> params) {
        send("live/login", params);
    }

    public static void sendLivePlayReport(Map<String, String> params) {
        send("live/play", params);
    }

    public static void sendLivePlayHeartBeat(Map<String, String> params) {
        send("live/heartbeat", params);
    }

    public static void sendReplayLoginReport(Map<String, String> params) {
        send("replay/login", params);
    }

    public static void sendReplayPlayReport(Map<String, String> params) {
        send("replay/play", params);
    }

    private static void send(String type, Map<String, String> params) {
        // Copied so later changes by the caller do not reach the queued report.
        final String url = REPORT_URL + "/" + type + "?" + HttpUtil.createQueryString(new HashMap<String, String>(params));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestProperty("user-agent", HttpUtil.getUserAgent());
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        ELog.e(TAG, "report failed, code:" + code + " url:" + url);
                    }
                } catch (IOException e) {
                    ELog.e(TAG, "report failed:" + e + " url:" + url);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
