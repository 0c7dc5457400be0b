package com.quavonia.analytics.common;

import com.snc.core_automation_common.logging.Logger;
import com.snc.core_automation_common.logging.LoggerFactory;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * AnalyticsLog is a common logger that prepends the thread ID and the
 * fully-qualified class name to the log entry to be written.
 */
public class AnalyticsLog {
    private String fClassName;
    private Logger fLogger;

    /**
     * The logger we create will prepend the log entry with the thread id and
     * the provided class's fully qualified name.
     * @param className - the class.
     */
    private AnalyticsLog(String className) {
        this.fClassName = className;
        // The underlying logger is looked up once, by the same name used as the prefix, so the
        // level checks below follow that logger's configuration.
        this.fLogger = LoggerFactory.getLoggerForName(className);
    }

    /**
     * Creates an analytics logger that starts each log entry with the fully
     * qualified class name and the thread ID.
     * @param clazz - the class from which a log entry is to be created.
     * @return the analytics logger.
     */
    public static AnalyticsLog getLogger(Class<?> clazz) {
        // getCanonicalName() returns null for anonymous and local classes, which would make the
        // prefix the text "null".
        return new AnalyticsLog(clazz.getCanonicalName());
    }

    /**
     * Create an analytics logger to use where no specific className is being
     * used.
     * @param name - the prefix name that will be part of every log entry.
     * @return the analytics logger.
     */
    public static AnalyticsLog getLogger(String name) {
        return new AnalyticsLog(name);
    }

    /**
     * Prepend the thread id and the fully qualified class name to the message.
     * @param msg the message
     * @return The message with thread id and class name prepended to it
     */
    public String buildMessage(String msg) {
        // Example: thread 17 in class a.b.C logging "done" gives "(17) a.b.C - done". The thread
        // id is read at call time, so it names the thread that logs, not the one that created this
        // logger.
        return String.format("(%s) %s - %s", Thread.currentThread().getId(), fClassName, msg);
    }

    /**
     * Prepends to the exception message and stack trace the thread id and the
     * fully-qualified class name.
     * @param msg - a description of the problem.
     * @param e - the exception that's thrown.
     * @return the log entry.
     */
    public String buildMessageWithException(String msg, Throwable e) {
        // The whole stack trace is embedded in the single message string rather than passed as a
        // Throwable, so the underlying logger sees one plain text entry.
        return String.format("%s, Exception Message: %s, Stack Trace: %s",
                buildMessage(msg),
                ExceptionUtils.getMessage(e), ExceptionUtils.getFullStackTrace(e));
    }

    /**
     * Returns whether a debug log entry can be generated.
     * @return true if debug logging is enabled, otherwise false.
     */
    public boolean isDebugEnabled() {
        return this.fLogger.isDebugEnabled();
    }

    /**
     * Will generate a log entry that begins with the thread id and the
     * fully-qualified class name followed by "msg".
     * @param msg the message to be written.
     */
    public void debug(String msg) {
        // The check runs before buildMessage so no string formatting is done when debug output is
        // off.
        if (this.fLogger.isDebugEnabled()) {
            this.fLogger.debug(this.buildMessage(msg));
        }
    }

    /**
     * Will generate a log entry that begins with the thread id and the
     * fully-qualified class name followed by "msg" and the exception message
     * and stack trace.
     * @param msg the message to be written.
     * @param e the exception to be written.
     */
    public void debug(String msg, Throwable e) {
        // Skipping the check would still build the full stack trace text even when nothing is
        // written.
        if (this.fLogger.isDebugEnabled()) {
            this.fLogger.debug(this.buildMessageWithException(msg, e));
        }
    }

    /**
     * The first argument to the message is a simple message string with
     * '{}' placeholders for any additional arguments. The additional arguments
     * are formatted in place of their placeholder.
     * @param msg the message to be written.
     * @param argArray the arguments to be inserted into the message.
     */
    public void debug(String msg, Object... argArray) {
        // Placeholder substitution happens only when debug is enabled; the nested calls repeat the
        // level check, which is harmless.
        if (this.fLogger.isDebugEnabled()) {
            FormattingTuple ft = MessageFormatter.arrayFormat(msg, argArray);
            // SLF4J's formatter treats a Throwable as the last argument, with no placeholder left
            // for it, as the exception to attach; it then goes to the two-argument overload so the
            // stack trace is written instead of being lost.
            if (ft.getThrowable() != null) {
                this.debug(ft.getMessage(), ft.getThrowable());
            } else {
                this.debug(ft.getMessage());
            }
        }
    }

    /**
     * Returns whether an info log entry can be generated.
     * @return true if info logging is enabled, otherwise false.
     */
    public boolean isInfoEnabled() {
        return this.fLogger.isInfoEnabled();
    }

    /**
     * Will generate a log entry that begins with the thread id and the
     * fully-qualified class name followed by "msg".
     * @param msg the message to be written.
     */
    public void info(String msg) {
        if (this.fLogger.isInfoEnabled()) {
            this.fLogger.info(this.buildMessage(msg));
        }
    }

    /**
     * The first argument to the message is a simple message string with
     * '{}' placeholders for any additional arguments. The additional arguments
     * are formatted in place of their placeholder.
     * @param format the message to be written.
     * @param argArray the arguments to be inserted into the message.
     */
    public void info(String format, Object... argArray) {
        if (this.fLogger.isInfoEnabled()) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, argArray);
            // Same trailing-Throwable rule as debug, warn and error: an exception with no matching
            // placeholder is logged with its stack trace.
            if (ft.getThrowable() != null) {
                this.fLogger.info(this.buildMessageWithException(ft.getMessage(), ft.getThrowable()));
            } else {
                this.info(ft.getMessage());
            }
        }
    }

    /**
     * Returns whether a warn log entry can be generated.
     * @return true if warning logging is enabled, otherwise false.
     */
    public boolean isWarnEnabled() {
        return this.fLogger.isWarnEnabled();
    }

    /**
     * Will generate a log entry that begins with the thread id and the
     * fully-qualified class name followed by "msg".
     * @param msg the message to be written.
     */
    public void warn(String msg) {
        if (this.fLogger.isWarnEnabled()) {
            this.fLogger.warn(this.buildMessage(msg));
        }
    }

    /**
     * Will generate a log entry that begins with the thread id and the
     * fully-qualified class name followed by "msg" and the exception message
     * and stack trace.
     * @param msg the message to be written.
     * @param e the exception to be written.
     */
    public void warn(String msg, Throwable e) {
        if (this.fLogger.isWarnEnabled()) {
            this.fLogger.warn(this.buildMessageWithException(msg, e));
        }
    }

    /**
     * The first argument to the message is a simple message string with
     * '{}' placeholders for any additional arguments. The additional arguments
     * are formatted in place of their placeholder.
     * @param format the message to be written.
     * @param argArray the arguments to be inserted into the message.
     */
    public void warn(String format, Object... argArray) {
        if (this.fLogger.isWarnEnabled()) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, argArray);
            // Same trailing-Throwable rule as debug: an exception with no matching placeholder is
            // logged with its stack trace.
            if (ft.getThrowable() != null) {
                this.warn(ft.getMessage(), ft.getThrowable());
            } else {
                this.warn(ft.getMessage());
            }
        }
    }

    /**
     * Will generate a log entry that begins with the thread id and the
     * fully-qualified class name followed by "msg".
     * @param msg the message to be written.
     */
    public void error(String msg) {
        // No isErrorEnabled check: error entries are always built and handed to the logger, which
        // alone decides whether to write them.
        this.fLogger.error(this.buildMessage(msg));
    }

    /**
     * Will generate a log entry that begins with the thread id and the
     * fully-qualified class name followed by "msg" and the exception message
     * and stack trace.
     * @param msg the message to be written.
     * @param e the exception to be written.
     */
    public void error(String msg, Throwable e) {
        this.fLogger.error(this.buildMessageWithException(msg, e));
    }

    /**
     * The first argument to the message is a simple message string with
     * '{}' placeholders for any additional arguments. The additional arguments
     * are formatted in place of their placeholder.
     * @param format the message to be written.
     * @param argArray the arguments to be inserted into the message.
     */
    public void error(String format, Object... argArray) {
        // Error entries are never gated on a level check, so the formatting cost is always paid
        // here.
        FormattingTuple ft = MessageFormatter.arrayFormat(format, argArray);
        // A trailing Throwable argument is routed to error(String, Throwable) so its stack trace
        // is kept.
        if (ft.getThrowable() != null) {
            this.error(ft.getMessage(), ft.getThrowable());
        } else {
            this.error(ft.getMessage());
        }
    }
}
