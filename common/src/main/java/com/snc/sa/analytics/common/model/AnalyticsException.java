package com.snc.sa.analytics.common.model;

/**
 * An analytics failure that the caller may recover from.
 */
public class AnalyticsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, as it extends RuntimeException, so methods need not declare it.
     */
    public AnalyticsException(String message) {
        super(message);
    }

    public AnalyticsException(String message, Throwable cause) {
        super(message, cause);
    }
}
