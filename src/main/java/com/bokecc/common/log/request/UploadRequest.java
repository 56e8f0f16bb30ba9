/*
 * Uploads one file's raw bytes by POST to the session's upload URL, with the session id and file
 * name as encoded query parameters, and reports the result to the callback from a worker thread.
 * The constructor sets the fields and then queues upload() on an executor shared by all instances,
 * so uploads run one at a time in the order they were created.
 */
package com.bokecc.common.log.request;

import com.bokecc.common.log.CCLogManager;
import com.bokecc.common.log.CCLogRequestCallback;
import com.bokecc.common.log.model.LogSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads one file into a LogSession: POST of the raw bytes to
 * uploadUrl?sessionId=&fileName=, started by the constructor on a worker thread. The callback
 * gets onSuccess(fileName) when the service answers {"success":true}, otherwise
 * onFailure(CCLogManager.ERROR_NETWORK or ERROR_SERVER, message).
 */
public class UploadRequest {
    private static final int TIMEOUT = 10000;
    /**
     * Static, so one thread serves every request; a slow upload, up to its timeouts, delays the
     * next.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final LogSession session;
    private final File file;
    private final String fileName;
    private final CCLogRequestCallback callback;

    public UploadRequest(LogSession session, File file, String fileName, CCLogRequestCallback callback) {
        this.session = session;
        this.file = file;
        this.fileName = fileName;
        this.callback = callback;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private void upload() {
        HttpURLConnection connection = null;
        try {
            // URLEncoder turns a space into '+' and '&' into %26; e.g. session s1 and name a
            // b.xlog append ?sessionId=s1&fileName=a+b.xlog.
            String url = session.getUploadUrl() + "?sessionId=" + URLEncoder.encode(session.getSessionId(), "UTF-8")
                    + "&fileName=" + URLEncoder.encode(fileName, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // The declared length is the file's size, so the file streams without being buffered
            // in memory; sending a different byte count fails with an IOException.
            connection.setFixedLengthStreamingMode(file.length());
            // A missing file throws here and is reported as ERROR_NETWORK by the IOException
            // branch.
            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            int code = connection.getResponseCode();
            // Read before the status check; for codes of 400 and up readBody takes the error
            // stream.
            String body = CCLogManager.readBody(connection);
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onFailure(CCLogManager.ERROR_SERVER, "upload failed, http code " + code);
                return;
            }
            // A body that is not a JSON object becomes ERROR_SERVER; a missing success key counts
            // as false.
            JSONObject json = new JSONObject(body);
            if (json.optBoolean("success")) {
                callback.onSuccess(fileName);
            } else {
                callback.onFailure(CCLogManager.ERROR_SERVER, json.optString("msg"));
            }
        } catch (IOException e) {
            callback.onFailure(CCLogManager.ERROR_NETWORK, e.toString());
        } catch (JSONException e) {
            callback.onFailure(CCLogManager.ERROR_SERVER, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
