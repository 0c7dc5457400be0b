// Stand-in for the platform's static Log: hands every entry on to slf4j.
package com.glide.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Log {
    private static final Logger fLogger = LoggerFactory.getLogger(Log.class);

    public static void debug(String msg) {
        fLogger.debug(msg);
    }

    public static void error(String msg, Throwable e) {
        fLogger.error(msg, e);
    }
}
