/*
 * Checks that the live SDK's ELog lines land in a log file under LogConfig.logPath after
 * FwLog.init. In plain mode the file is named "bokecc", and each line carries the level, tag,
 * calling method and line number. In xlog mode the output goes through XlogHelper to one
 * "bokecc_*.xlog" file. tearDown resets the three LogConfig fields, so each test starts in plain
 * mode with no log directory.
 */
package com.bokecc.common.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bokecc.sdk.mobile.live.logging.ELog;
import com.bokecc.sdk.mobile.live.logging.FwLog;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The host does for XlogHelper what it does for the framework: native library loads are no-ops.
@Config(instrumentedPackages = "com.bokecc.common.log.XlogHelper")
public class LoggingTest {

    @After
    public void tearDown() {
        LogConfig.xlogEnabled = false;
        LogConfig.logDir = null;
        LogConfig.logPath = null;
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about 5 seconds, so lines written after the call
     * have time to appear. It returns the last content it read, so a failing contains check shows
     * the file's text.
     */
    private static String waitForText(File file, String text) throws Exception {
        String content = "";
        for (int i = 0; i < 100; i++) {
            if (file.exists()) {
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (content.contains(text)) {
                    break;
                }
            }
            Thread.sleep(50);
        }
        return content;
    }

    @Test
    public void linesLandInTheLogFileWithTheCallersTag() throws Exception {
        FwLog.init(RuntimeEnvironment.getApplication(), "3.11.2");
        ELog.i("Room", "info line");
        ELog.w("Room", "warn line");
        // Passing a class instead of a tag string uses the class's simple name as the tag, as the
        // E/LoggingTest check below expects.
        ELog.e(LoggingTest.class, "error line");
        ELog.d("Room", "debug line");

        String content = waitForText(new File(LogConfig.logPath, "bokecc"), "error line");
        assertTrue(content, content.contains("I/Room:LoggingTest.linesLandInTheLogFileWithTheCallersTag(L:"));
        assertTrue(content, content.contains("): info line"));
        assertTrue(content, content.contains("W/Room:LoggingTest.linesLandInTheLogFileWithTheCallersTag(L:"));
        assertTrue(content, content.contains("E/LoggingTest:LoggingTest.linesLandInTheLogFileWithTheCallersTag(L:"));
        // FwLog.init also writes a line of its own that carries the SDK version.
        assertTrue(content, content.contains("log init, sdk version:3.11.2"));
        // d and v go to logcat only
        assertFalse(content, content.contains("debug line"));
    }

    @Test
    public void xlogModeWritesThroughTheXlogAppender() throws Exception {
        LogConfig.xlogEnabled = true;
        FwLog.init(RuntimeEnvironment.getApplication(), "3.11.2");
        ELog.w("Xlog", "through xlog");
        // flush pushes buffered xlog output to the file before the directory is listed and the
        // file is read.
        XlogHelper.flush();

        File[] files = new File(LogConfig.logPath).listFiles((dir, name) -> name.startsWith("bokecc_") && name.endsWith(".xlog"));
        // Exactly one matching file is expected in the log directory.
        assertTrue(files != null && files.length == 1);
        String content = waitForText(files[0], "through xlog");
        assertTrue(content, content.contains("[Xlog:LoggingTest.xlogModeWritesThroughTheXlogAppender(L:"));
        assertTrue(content, content.contains("through xlog"));
        XlogHelper.onTerminate();
    }
}
