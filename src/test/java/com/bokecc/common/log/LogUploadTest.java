/*
 * Tests CCLogManager's uploads against a server on localhost in three cases: a plain log file
 * uploaded under a chosen name, an xlog file uploaded under a prefix, and a file that does not
 * exist. Result turns each upload's callback into one value, and the server's admin listing
 * confirms what arrived.
 */
package com.bokecc.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the stub server (stubs/server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    /** Collects one callback result: the success value, or "code:error". */
    static class Result implements CCLogRequestCallback {
        /**
         * Capacity is one because each upload should give a single callback; a second add on a
         * full queue would throw.
         */
        final BlockingQueue<Object> queue = new ArrayBlockingQueue<>(1);

        @Override
        public void onFailure(int code, String error) {
            queue.add(code + ":" + error);
        }

        @Override
        public void onSuccess(Object results) {
            queue.add(results);
        }

        Object await() throws InterruptedException {
            // Returns null after 20 seconds without a callback, which then fails the assertEquals.
            Object o = queue.poll(20, TimeUnit.SECONDS);
            return o;
        }
    }

    static JSONObject uploaded(String fileName) throws Exception {
        try (InputStream in = new URL("http://localhost/admin/logs").openStream()) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Scans from the end so the newest entry with that name wins; with no match it returns
            // null, and the caller's getString then fails the test.
            for (int i = list.length() - 1; i >= 0; i--) {
                if (list.getJSONObject(i).getString("fileName").equals(fileName)) {
                    return list.getJSONObject(i);
                }
            }
        }
        return null;
    }

    static File file(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void uploadsReachTheServerAndDeleteWhereTheCallbackSays() throws Exception {
        CCLogManager manager = CCLogManager.getInstance();
        manager.init("2001", "3.11.2");

        File kept = file("kept.log", "kept line\n");
        // The nanoTime suffix keeps names unique across runs, so uploaded cannot match an entry
        // left by an earlier run.
        String name = "room1_" + System.nanoTime() + ".log";
        Result result = new Result();
        manager.uploadFile(kept, name, result);
        // For uploadFile the success value is the name that was given, and the source file is kept
        // afterwards.
        assertEquals(name, result.await());
        assertEquals("kept line\n", uploaded(name).getString("text"));
        assertTrue(kept.exists());

        File xlog = file("bokecc_20261216.xlog", "[I][x][tag] xlog line\n");
        String prefix = "room" + System.nanoTime();
        result = new Result();
        manager.uploadXlog(prefix, xlog, result);
        // For uploadXlog the success value is an empty string and the local file is deleted; on
        // the server the name becomes the prefix, then "_android_", an 8-digit group, a 6-digit
        // group and ".xlog".
        assertEquals("", result.await());
        assertFalse(xlog.exists());
        try (InputStream in = new URL("http://localhost/admin/logs").openStream()) {
            String list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(list, list.matches("(?s).*\"fileName\":\"" + prefix + "_android_\\d{8}_\\d{6}\\.xlog\".*"));
        }

        File missing = new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.log");
        result = new Result();
        manager.uploadFile(missing, "missing.log", result);
        // A file that does not exist fails with code 9003, which Result formats as code, colon and
        // message.
        assertEquals("9003:File does not exist!", result.await());
    }
}
