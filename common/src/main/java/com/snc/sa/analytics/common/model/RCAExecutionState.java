/*
 * Outcome a learner run reports in its outgoing message's executionState.
 */
package com.snc.sa.analytics.common.model;

public enum RCAExecutionState {
    UNDEFINED, SUCCEED, FAILED, INVALID_INPUT
}
