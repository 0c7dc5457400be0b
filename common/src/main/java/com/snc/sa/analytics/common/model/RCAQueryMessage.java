/*
 * Carries a batch of queries in, and back as the RCAQueryMessage attribute with probabilities set.
 */
package com.snc.sa.analytics.common.model;

import com.snc.sa.analytics.common.query.RCAQuery;

import java.util.List;

public class RCAQueryMessage {
    private List<RCAQuery> rcaQueries;

    public List<RCAQuery> getRcaQueries() {
        return rcaQueries;
    }

    public void setRcaQueries(List<RCAQuery> rcaQueries) {
        this.rcaQueries = rcaQueries;
    }
}
