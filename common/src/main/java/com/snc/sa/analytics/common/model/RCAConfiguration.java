package com.snc.sa.analytics.common.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The number of concurrent runs per probe type name.
 */
public class RCAConfiguration {
    private Map<String, Integer> probeSemaphoreCounts = new HashMap<>();

    public Map<String, Integer> getProbeSemaphoreCounts() {
        return probeSemaphoreCounts;
    }

    public void setProbeSemaphoreCounts(Map<String, Integer> probeSemaphoreCounts) {
        this.probeSemaphoreCounts = probeSemaphoreCounts;
    }

    /**
     * @return the count for the probe type name, or the type's default where the map lacks it
     */
    public int getProbeSemaphoreCount(String probeTypeName) {
        // A null map is treated as empty, so every name falls back to its type's default.
        Integer count = probeSemaphoreCounts == null ? null : probeSemaphoreCounts.get(probeTypeName);
        if (count != null) {
            return count;
        }
        for (AnalyticProbeType type : AnalyticProbeType.values()) {
            if (type.getName().equals(probeTypeName)) {
                return type.getPermits();
            }
        }
        // Example: with {"learner":5}, "learner" gives 5, "query" gives 4 and an unknown name
        // throws.
        throw new IllegalArgumentException(probeTypeName);
    }
}
