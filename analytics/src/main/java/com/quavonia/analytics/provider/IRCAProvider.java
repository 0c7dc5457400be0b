package com.quavonia.analytics.provider;

import com.snc.sa.analytics.common.model.RCALearnerIncomingMessage;
import com.snc.sa.analytics.common.model.RCALearnerOutgoingMessage;
import com.snc.sa.analytics.common.query.RCAQuery;

import java.util.List;

/**
 * Contract for a root cause provider: learn trains a model and returns the result message; query
 * fills in results on the given queries.
 */
public interface IRCAProvider {
    /**
     * Retrain service metric nodes
     * @param incomingMessage
     */
    RCALearnerOutgoingMessage learn(RCALearnerIncomingMessage incomingMessage);

    /**
     * Query metric node based on parameters specified in RCAQuery
     * @param rcaQueries
     */
    void query(List<RCAQuery> rcaQueries);
}
