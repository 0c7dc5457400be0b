package com.snc.sa.analytics.common.model;

/**
 * An analytics failure that stops the work at hand.
 */
public class AnalyticsFatalException extends AnalyticsException {
    private static final long serialVersionUID = 1L;

    /**
     * Catching AnalyticsException also catches this, so put a catch for this type first.
     */
    public AnalyticsFatalException(String message) {
        super(message);
    }

    public AnalyticsFatalException(String message, Throwable cause) {
        super(message, cause);
    }
}
