/*
 * Each query names its own config, service and version, so one message can ask about several
 * models. keyIndex refers to a CI's index in the learned map and conditionsIndex to one of its
 * state indexes.
 */
package com.snc.sa.analytics.common.query;

import java.util.List;

/**
 * A probability query on a learned model version: P(event | evidences), answered in probability
 * with the time it took in latency (milliseconds).
 */
public class RCAQuery {
    private String configId;
    private String serviceId;
    private int version;
    private EntityState event;
    private List<EntityState> evidences;
    /**
     * The tests expect -1.0 here when the version exists neither on disk nor in sa_rca_output.
     */
    private double probability;
    private long latency;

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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public EntityState getEvent() {
        return event;
    }

    public void setEvent(EntityState event) {
        this.event = event;
    }

    public List<EntityState> getEvidences() {
        return evidences;
    }

    public void setEvidences(List<EntityState> evidences) {
        this.evidences = evidences;
    }

    public double getProbability() {
        return probability;
    }

    public void setProbability(double probability) {
        this.probability = probability;
    }

    public long getLatency() {
        return latency;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    /**
     * Needs event and evidences set. For example, event 0=1 with one evidence 2=0 prints "event:
     * 0=1, evidences: 2=0", and with no evidences nothing follows "evidences:".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (EntityState evidence : evidences) {
            // Each evidence adds its own leading space, which gives the gap after the colon.
            sb.append(String.format(" %d=%d", evidence.getKeyIndex(), evidence.getConditionsIndex()));
        }
        return String.format("RCAQuery[configId: %s, serviceId: %s, version: %d, event: %d=%d, evidences:%s, "
                + "probability: %s, latency: %d]", configId, serviceId, version, event.getKeyIndex(),
                event.getConditionsIndex(), sb, probability, latency);
    }
}
