package com.snc.sa.analytics.common.model;

import java.util.List;
import java.util.Map;

/**
 * One observation record: a list of maps, each from a CI sys_id to its alert entry.
 */
public class ObservationPayload {
    /**
     * Null until set; no empty list is created by default.
     */
    private List<Map<String, GroupedAlertEntry>> payload;

    public List<Map<String, GroupedAlertEntry>> getPayload() {
        return payload;
    }

    public void setPayload(List<Map<String, GroupedAlertEntry>> payload) {
        this.payload = payload;
    }
}
