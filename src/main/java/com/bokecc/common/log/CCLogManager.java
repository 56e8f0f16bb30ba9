package com.bokecc.common.log;

import com.bokecc.common.log.model.LogSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the log service:
 * - log(map): one report event, POSTed as a JSON object (base info, then the event's own fields)
 *   to REPORT_URL;
 * - uploads: a session is asked for at SESSION_URL
 *   ({"success":true,"data":{"sessionId","uploadUrl"}} → LogSession), then the file is sent by
 *   UploadRequest.
 * Everything runs on one worker thread, so callers never wait. Failure codes: ERROR_NETWORK
 * (no answer), ERROR_SERVER (refused or unreadable answer), 9003 (file missing).
 */
public class CCLogManager {
    public static final String REPORT_URL = "https://log.live-service.example/api/log/report";
    public static final String SESSION_URL = "https://log.live-service.example/api/log/session";
    public static final int ERROR_NETWORK = 9001;
    public static final int ERROR_SERVER = 9002;
    private static final int TIMEOUT = 10000;

    private static CCLogManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final HashMap<String, Object> baseInfo = new HashMap<String, Object>();

    public static synchronized CCLogManager getInstance() {
        if (instance == null) {
            instance = new CCLogManager();
        }
        return instance;
    }

    /**
     * businessId and appVersion go into every event as "business" and "appVer".
     */
    public synchronized void init(String businessId, String appVersion) {
        baseInfo.put("business", businessId);
        baseInfo.put("appVer", appVersion);
    }

    /**
     * Merged into the base fields; a null value removes the field.
     */
    public synchronized void setBaseInfo(HashMap<String, Object> info) {
        for (Map.Entry<String, Object> entry : info.entrySet()) {
            if (entry.getValue() == null) {
                baseInfo.remove(entry.getKey());
            } else {
                baseInfo.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sends one report event; null values are left out.
     */
    public void log(HashMap<String, Object> event) {
        final JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, Object> entry : baseInfo.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            for (Map.Entry<String, Object> entry : event.entrySet()) {
                if (entry.getValue() != null) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            android.util.Log.e("CCLogManager", "log event: " + e);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = open(REPORT_URL);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(json.toString().getBytes("UTF-8"));
                    out.close();
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        android.util.Log.e("CCLogManager", "log event failed, http code " + code);
                    }
                } catch (IOException e) {
                    android.util.Log.e("CCLogManager", "log event failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /**
     * Uploads an xlog file as "<filePrefix>_android_<date-time>.xlog" and deletes it afterwards;
     * callback gets onSuccess("").
     */
    public void uploadXlog(String filePrefix, File file, CCLogRequestCallback callback) {
        XlogHelper.flush();
        requestSession(new XlogUploadCallback(this, filePrefix, file, callback));
    }

    /**
     * Uploads an existing file under uploadName and keeps it; callback gets
     * onSuccess(uploadName), or onFailure(9003, …) when the file is missing.
     */
    public void uploadFile(File file, String uploadName, CCLogRequestCallback callback) {
        requestSession(new ExistingFileUploadCallback(this, file, uploadName, callback));
    }

    /**
     * Uploads a file under its own name and deletes it once uploaded; on failure it stays for a
     * later attempt.
     */
    public void uploadAndDelete(final File file) {
        final CCLogManager manager = this;
        requestSession(new CCLogRequestCallback() {
            @Override
            public void onFailure(int code, String error) {
                android.util.Log.e("CCLogManager", "upload " + file.getName() + " failed: " + code + " " + error);
            }

            @Override
            public void onSuccess(Object results) {
                new com.bokecc.common.log.request.UploadRequest((LogSession) results, file, file.getName(),
                        new DeleteFileCallback(manager, file));
            }
        });
    }

    /**
     * Asks the service for an upload session; callback gets onSuccess(LogSession).
     */
    void requestSession(final CCLogRequestCallback callback) {
        final StringBuilder url = new StringBuilder(SESSION_URL);
        try {
            char sep = '?';
            synchronized (this) {
                for (Map.Entry<String, Object> entry : baseInfo.entrySet()) {
                    url.append(sep).append(entry.getKey()).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    sep = '&';
                }
            }
        } catch (IOException e) {
            callback.onFailure(ERROR_NETWORK, e.toString());
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                LogSession session;
                try {
                    connection = open(url.toString());
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        callback.onFailure(ERROR_SERVER, "session failed, http code " + code);
                        return;
                    }
                    JSONObject json = new JSONObject(readBody(connection));
                    if (!json.optBoolean("success")) {
                        callback.onFailure(ERROR_SERVER, json.optString("msg"));
                        return;
                    }
                    session = new LogSession(json.getJSONObject("data"));
                } catch (IOException e) {
                    callback.onFailure(ERROR_NETWORK, e.toString());
                    return;
                } catch (JSONException e) {
                    callback.onFailure(ERROR_SERVER, e.toString());
                    return;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                callback.onSuccess(session);
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * The response body as UTF-8 text (the error stream for an error status).
     */
    public static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
