/*
 * Bean for the learner's RCALearnerIncomingMessage parameter. Apart from isValid it only holds
 * values, and its setters store what they are given without checks.
 */
package com.snc.sa.analytics.common.model;

import com.glide.collections.StringList;
import com.glide.util.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * A request to learn a service's model: its CI edges (parent to child) and the sa_rca_input sys_ids
 * of its observations.
 */
public class RCALearnerIncomingMessage {
    private String configId;
    private String serviceId;
    /**
     * Each pair is parent first and child second, such as ciA then ciB.
     */
    private List<Pair<String, String>> edges;
    private StringList observationIds;
    private RCAModelEnum rcaModel;
    private int ruleCount;
    private boolean productionMode;
    private Map<String, String> metrics;

    /**
     * configId and serviceId must be non-nil, edges and observationIds non-null and non-empty, and
     * rcaModel set. ruleCount, productionMode and metrics are not checked, so a ruleCount of 0
     * passes. A message with only configId and serviceId fails here.
     */
    public boolean isValid() {
        return StringUtil.notNil(configId) && StringUtil.notNil(serviceId) && edges != null && !edges.isEmpty()
                && observationIds != null && !observationIds.isEmpty() && rcaModel != null;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public List<Pair<String, String>> getEdges() {
        return edges;
    }

    public void setEdges(List<Pair<String, String>> edges) {
        this.edges = edges;
    }

    public StringList getObservationIds() {
        return observationIds;
    }

    public void setObservationIds(StringList observationIds) {
        this.observationIds = observationIds;
    }

    public RCAModelEnum getRcaModel() {
        return rcaModel;
    }

    public void setRcaModel(RCAModelEnum rcaModel) {
        this.rcaModel = rcaModel;
    }

    public int getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    public boolean isProductionMode() {
        return productionMode;
    }

    public void setProductionMode(boolean productionMode) {
        this.productionMode = productionMode;
    }

    public Map<String, String> getMetrics() {
        return metrics;
    }

    public void setMetrics(Map<String, String> metrics) {
        this.metrics = metrics;
    }
}
