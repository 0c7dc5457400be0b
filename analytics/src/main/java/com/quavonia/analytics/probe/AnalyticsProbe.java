/*
 * Base for analytics probes that gates each run on a per-type permit. probe() asks
 * AnalyticsProbePermitManager for a permit keyed by getAnalyticsProbeType(). Only when one is
 * granted does it copy the primary instance's URL and credentials into the shared
 * AnalyticsServerContext and call the subclass's processAnalytics(). The permit is handed back in
 * finally.
 */
package com.quavonia.analytics.probe;

import com.glide.util.Log;
import com.quavonia.analytics.dal.AnalyticsServerContext;
import com.quavonia.analytics.util.AnalyticsProbePermitManager;
import com.quavonia.mid.Instance;
import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.services.Instances;
import com.snc.sa.analytics.common.model.AnalyticProbeType;

import java.util.Map;

public abstract class AnalyticsProbe extends AProbe {

    public AnalyticsProbe(Map<String, String> parameters) {
        super(parameters);
    }

    public void probe() {
        // Declared outside the try so the finally block releases only a permit that was actually
        // granted; a refused or throwing acquire releases nothing.
        boolean acquired = false;
        try {
            acquired = acquireSemaphore();
            if (acquired) {
                setAnalyticServerContext();
                processAnalytics();
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so the caller of probe() never sees a
            // processing failure.
            Log.error("Exception in processing a probe", ex);
        } finally {
            if (acquired) {
                releaseSemaphore();
            }
        }
    }

    private void setAnalyticServerContext() {
        Instance instance = Instances.get().getPrimaryInstance();
        AnalyticsServerContext context = AnalyticsServerContext.getInstance();
        context.setURL(instance.getURL());
        context.setUserName(instance.getUserName());
        context.setUserPassword(instance.getUserPassword());
    }

    public abstract void processAnalytics();

    /**
     * Selects the permit pool; acquire and release both call it, so it must return the same value
     * on each call.
     */
    abstract AnalyticProbeType getAnalyticsProbeType();

    private boolean acquireSemaphore() {
        return AnalyticsProbePermitManager.get().acquireLock(getAnalyticsProbeType());
    }

    private void releaseSemaphore() {
        AnalyticsProbePermitManager.get().releaseLock(getAnalyticsProbeType());
    }
}
