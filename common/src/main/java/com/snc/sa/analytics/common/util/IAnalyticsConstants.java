package com.snc.sa.analytics.common.util;

/**
 * A single line feed on every operating system, not System.lineSeparator().
 */
public interface IAnalyticsConstants {
    /** Separates the rows of an observation file. */
    String LINE_SEPARATOR = "\n";
}
