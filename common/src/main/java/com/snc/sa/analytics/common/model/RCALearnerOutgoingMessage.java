/*
 * Plain bean returned as the learner result's RCALearnerOutgoingMessage attribute and read back
 * with AnalyticsUtil.deserializeObject. Its setters store values as given, and nothing in it
 * checks them.
 */
package com.snc.sa.analytics.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of learning a service's model: the learned graph, the CI map (CI sys_id to its index
 * and its state map), the model version and how the run went.
 */
public class RCALearnerOutgoingMessage {
    private String configId;
    private String serviceId;
    /**
     * Pairs of CI sys_ids, parent first.
     */
    private List<Pair<String, String>> graph;
    /**
     * Each CI sys_id maps to its index and to its state names with their numbers. With the tests'
     * data, ciB maps to index 1 with {mem=1, disk=2}, and the keys run ciA, ciB, ciC, an order a
     * LinkedHashMap keeps.
     */
    private LinkedHashMap<String, Pair<Integer, HashMap<String, Integer>>> map;
    private RCAExecutionState executionState;
    private String executionMessage;
    /**
     * Names the model file output_<version>.xml and the sa_rca_output record, and is the version
     * that queries and purges refer to.
     */
    private int version;
    private Map<String, String> reportMetrics;
    private boolean productionMode;
    private RCAModelEnum rcaModel;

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

    public List<Pair<String, String>> getGraph() {
        return graph;
    }

    public void setGraph(List<Pair<String, String>> graph) {
        this.graph = graph;
    }

    public LinkedHashMap<String, Pair<Integer, HashMap<String, Integer>>> getMap() {
        return map;
    }

    public void setMap(LinkedHashMap<String, Pair<Integer, HashMap<String, Integer>>> map) {
        this.map = map;
    }

    public RCAExecutionState getExecutionState() {
        return executionState;
    }

    public void setExecutionState(RCAExecutionState executionState) {
        this.executionState = executionState;
    }

    public String getExecutionMessage() {
        return executionMessage;
    }

    public void setExecutionMessage(String executionMessage) {
        this.executionMessage = executionMessage;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Map<String, String> getReportMetrics() {
        return reportMetrics;
    }

    public void setReportMetrics(Map<String, String> reportMetrics) {
        this.reportMetrics = reportMetrics;
    }

    public boolean isProductionMode() {
        return productionMode;
    }

    public void setProductionMode(boolean productionMode) {
        this.productionMode = productionMode;
    }

    public RCAModelEnum getRcaModel() {
        return rcaModel;
    }

    public void setRcaModel(RCAModelEnum rcaModel) {
        this.rcaModel = rcaModel;
    }
}
