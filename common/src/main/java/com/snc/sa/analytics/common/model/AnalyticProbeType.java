package com.snc.sa.analytics.common.model;

/**
 * The kinds of analytics probe, each with its name and its default number of concurrent runs.
 */
public enum AnalyticProbeType {
    /**
     * Each name is the key looked up in RCAConfiguration, and the number is the fallback when that
     * key is absent.
     */
    LEARNER("learner", 2), QUERY("query", 4), PURGE("purge", 1), SMC_PURGE("smc_purge", 1),
    CONFIG("config", 1), FILESYSTEM("filesystem", 1);

    private final String fName;
    private final int fPermits;

    AnalyticProbeType(String name, int permits) {
        fName = name;
        fPermits = permits;
    }

    public String getName() {
        return fName;
    }

    public int getPermits() {
        return fPermits;
    }
}
