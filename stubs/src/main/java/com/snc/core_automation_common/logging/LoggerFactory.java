// Stand-in for the host platform's logger factory: the loggers hand on to slf4j.
package com.snc.core_automation_common.logging;

public class LoggerFactory {
    public static Logger getLoggerForName(String name) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(name));
    }
}
