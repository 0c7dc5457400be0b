/*
 * Checks the text AnalyticsLog writes. buildMessage puts the thread id in parentheses and the
 * logger's full class name ahead of the message. When error or warn gets a Throwable as its last
 * argument, the other arguments fill the {} placeholders and the exception's class, message and
 * stack trace follow.
 */
package com.quavonia.analytics.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AnalyticsLogTest {
    private final AnalyticsLog fLog = AnalyticsLog.getLogger(AnalyticsLogTest.class);

    /**
     * Captures what the logging writes to System.err. The finally block puts the old stream back
     * even when the logging throws, so later tests print to the real stream again.
     */
    private static String logged(Runnable logging) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            logging.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void messageStartsWithTheThreadIdAndTheClassName() {
        assertEquals(String.format("(%d) com.quavonia.analytics.common.AnalyticsLogTest - done",
                Thread.currentThread().getId()), fLog.buildMessage("done"));
    }

    @Test
    public void trailingThrowableKeepsItsStackTrace() {
        Exception ex = new IllegalStateException("boom");

        String error = logged(() -> fLog.error("failed {}", "x", ex));
        assertTrue(error, error.contains("AnalyticsLogTest - failed x, Exception Message: IllegalStateException: boom"));
        assertTrue(error, error.contains("Stack Trace: java.lang.IllegalStateException: boom"));
        String warn = logged(() -> fLog.warn("failed {}", "x", ex));
        assertTrue(warn, warn.contains("Stack Trace: java.lang.IllegalStateException: boom"));
    }
}
