/*
 * Handles purge requests: deserializes RCAPurgeData, rejects null or invalid input, runs
 * RCAPurgeDataExecutor.purge, and returns the executor's RCAPurgeData serialized as the result
 * attribute.
 */
package com.quavonia.analytics.probe;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.analytics.executor.RCAPurgeDataExecutor;
import com.snc.sa.analytics.common.model.AnalyticProbeType;
import com.snc.sa.analytics.common.model.RCAPurgeData;
import com.snc.sa.analytics.common.util.AnalyticsUtil;

import java.util.Map;

public class RCAPurgeProbe extends AnalyticsProbe {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCAPurgeProbe.class);

    public RCAPurgeProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void processAnalytics() {
        newResult();
        String message = getParameter("RCAPurgeData");
        if (StringUtil.nil(message)) {
            setError("Empty serialized object");
            return;
        }

        RCAPurgeData rawInput = (RCAPurgeData) AnalyticsUtil
                .deserializeObject(message, RCAPurgeData.class);

        // Null and invalid input share one error and return before any purge runs, leaving the
        // parameter in place.
        if (rawInput == null || !rawInput.isValid()) {
            String errorMsg = "Empty/Invalid purge data received from instance";
            fLog.warn(errorMsg);
            setError(errorMsg);
            return;
        }
        
        RCAPurgeDataExecutor purgeExecutor = new RCAPurgeDataExecutor();
        RCAPurgeData purgedData = purgeExecutor.purge(rawInput);
        setAttribute("RCAPurgeData",
                AnalyticsUtil.serializeObject(purgedData));
        // Only the counts are compared, not which ids match. If 5 observation ids were sent and
        // the executor reports 3, the attribute still carries those 3 and the result is also
        // flagged as an error.
        if(purgedData.getObservationIds().size()!=rawInput.getObservationIds().size()) {
            setError("Some observation files are not successfully purged");
        }
        fParameters.remove("RCAPurgeData");
    }

    AnalyticProbeType getAnalyticsProbeType() {
        return AnalyticProbeType.PURGE;
    }
}
