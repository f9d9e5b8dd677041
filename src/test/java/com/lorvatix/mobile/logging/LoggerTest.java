/*
 * Sends errors through Logger's static delegate, first to logcat and then to FileLogger, and reads
 * back what arrived. restore puts the logcat delegate back after each test, since the delegate
 * outlives the test.
 */
package com.lorvatix.mobile.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Logger through the logcat and the file delegate (MLog, size-limited). */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @After
    public void restore() {
        Logger.setDelegate(LogcatLogger.getInstance());
    }

    @Test
    public void errorsGoToLogcatWithTheLoggersTag() {
        ShadowLog.clear();
        Logger.error(LoggerTest.class, "code %d", 7);
        // The tag is unknown: followed by the class's simple name, and the message is formatted
        // from the pattern and its arguments.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("unknown:LoggerTest").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("code 7", item.msg);
    }

    @Test
    public void errorsGoToTheSizeLimitedLogFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The singleton is cleared so that the file logger is made for this test's context.
        FileLogger.INSTANCE = null;
        Logger.setDelegate(FileLogger.getInstance(context));
        File file = new File(context.getFilesDir(), "cfcalog.log");

        Logger.error(LoggerTest.class, "first %s", "line");
        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // A line ends with the level E, the bracketed tag and the message.
        assertTrue(log, log.trim().endsWith(" E [SIPINPUT:LoggerTest]first line"));

        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < 200; i++) filler.append('x');
        // Each line carries at least 200 x's, so 1000 lines exceed 200,000 bytes, about twice the
        // 102,400-byte limit checked below; the oldest lines, the first one included, must
        // therefore be dropped.
        for (int i = 0; i < 1000; i++) Logger.error(LoggerTest.class, "%d %s", i, filler);
        log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(file.length() <= 1024 * 100);
        assertFalse(log.contains("first line"));
        assertTrue(log.trim().endsWith("]999 " + filler));
        // Whole lines only: the oldest kept line starts with its timestamp.
        assertTrue(log.matches("(?s)\\d{4}-\\d\\d-\\d\\d .*"));
    }
}
