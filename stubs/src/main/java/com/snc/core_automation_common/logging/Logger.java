// Stand-in for the host platform's logger: hands every entry on to slf4j.
package com.snc.core_automation_common.logging;

public class Logger {
    private final org.slf4j.Logger fLogger;

    Logger(org.slf4j.Logger logger) {
        fLogger = logger;
    }

    public boolean isDebugEnabled() {
        return fLogger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return fLogger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return fLogger.isWarnEnabled();
    }

    public void debug(String msg) {
        fLogger.debug(msg);
    }

    public void info(String msg) {
        fLogger.info(msg);
    }

    public void warn(String msg) {
        fLogger.warn(msg);
    }

    public void error(String msg) {
        fLogger.error(msg);
    }
}
