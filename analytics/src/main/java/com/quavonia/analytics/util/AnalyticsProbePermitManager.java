/*
 * Keeps one semaphore per analytic probe type inside a lazily built singleton, so callers can
 * limit how many probes of each type run at once. Callers call acquireLock before the work and
 * releaseLock after it. Each semaphore starts at the type's own permit count, and
 * resetSemaphoreCount can later replace every type's maximum from a configuration. A null type is
 * logged and refused instead of being looked up.
 */
package com.quavonia.analytics.util;

import com.glide.util.Semaphore;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.AnalyticProbeType;
import com.snc.sa.analytics.common.model.RCAConfiguration;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsProbePermitManager {
	private static AnalyticsLog fLog = AnalyticsLog.getLogger(AnalyticsProbePermitManager.class);	
	
	/**
	 * The constructor fills this with a key for every enum value, so lookups with a non-null type
	 * always find a semaphore.
	 */
	private Map<AnalyticProbeType, Semaphore> fProbeToSemaphoreMap = new HashMap<>();
	
	private AnalyticsProbePermitManager()
	{	
		for (AnalyticProbeType type : AnalyticProbeType.values()) {
			fProbeToSemaphoreMap.put(type, new Semaphore(type.getPermits()));
		}
	}
	
	/**
	 * The JVM creates INSTANCE once, when get() first touches this holder class.
	 */
	private static class AnalyticsProbePermitManagerHolder {
        private static final AnalyticsProbePermitManager INSTANCE = new AnalyticsProbePermitManager();
    }
	
	public static AnalyticsProbePermitManager get() {
        return AnalyticsProbePermitManagerHolder.INSTANCE;
    }
	
	/**
	 * Updates the maximum size of each probe type's semaphore
	 * from an RCAConfiguration
	 * 
	 * @param config
	 *            configuration holding the semaphore count per probe type
	 * @return true if semaphore count was reset. false otherwise
	 */
	public boolean resetSemaphoreCount(RCAConfiguration config) {
		if (config == null) {
			fLog.error("Received RCAConfiguration object is null");
			return false;
		}
		
		for (AnalyticProbeType type : AnalyticProbeType.values()) {
			// Each type's new maximum is looked up in config by the type's name.
			fProbeToSemaphoreMap.get(type).setMaxSize(config.getProbeSemaphoreCount(type.getName()));
		}
		
		return true;
	}
	
	public int getMaxPermits(AnalyticProbeType probeType) {
		return fProbeToSemaphoreMap.get(probeType).getMaxSize();
	}
	
	public boolean acquireLock(AnalyticProbeType probeType)
	{
		if (probeType == null) {
			fLog.error("AnalyticProbeType is null");
			return false;
		}
		
		return fProbeToSemaphoreMap.get(probeType).get();
	}
	
	public void releaseLock(AnalyticProbeType probeType)
	{
		if (probeType == null) {
			fLog.error("AnalyticProbeType is null");
			return;
		}
		
		fProbeToSemaphoreMap.get(probeType).release();
	}
	
	int getPermits(AnalyticProbeType probeType) {
		if(probeType == null) {
			// -1 marks a null type, which no real permit count can be confused with.
			return -1;
		}
		
		return fProbeToSemaphoreMap.get(probeType).availablePermits();
	}
}
