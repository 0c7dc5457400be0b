/*
 * Serves both ways: the purge request lists what to delete, and the probe answers with one naming
 * what it deleted, as the purge test reads back.
 */
package com.snc.sa.analytics.common.model;

import com.glide.collections.StringList;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The observation files (by sys_id) and model versions of a service to purge, or that were purged.
 */
public class RCAPurgeData {
    private String configId;
    private String serviceId;
    /**
     * Both lists start empty rather than null, so code that sets only the ids still has lists to
     * iterate.
     */
    private StringList observationIds = new StringList();
    private List<Integer> versions = new ArrayList<>();

    public RCAPurgeData() {
    }

    public RCAPurgeData(String configId, String serviceId) {
        this.configId = configId;
        this.serviceId = serviceId;
    }

    /**
     * Only the two ids are checked, so empty lists still pass.
     */
    public boolean isValid() {
        return StringUtil.notNil(configId) && StringUtil.notNil(serviceId);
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

    public StringList getObservationIds() {
        return observationIds;
    }

    public void setObservationIds(StringList observationIds) {
        this.observationIds = observationIds;
    }

    public List<Integer> getVersions() {
        return versions;
    }

    public void setVersions(List<Integer> versions) {
        this.versions = versions;
    }
}
