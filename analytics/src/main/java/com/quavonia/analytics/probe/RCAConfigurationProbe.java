/*
 * Applies a serialized RCAConfiguration sent from the instance by handing it to the permit
 * manager, which resizes the per-type permit pools. A probe error is reported if the parameter is
 * empty or the resize is refused.
 */
package com.quavonia.analytics.probe;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.analytics.util.AnalyticsProbePermitManager;
import com.snc.sa.analytics.common.model.AnalyticProbeType;
import com.snc.sa.analytics.common.model.RCAConfiguration;
import com.snc.sa.analytics.common.util.AnalyticsUtil;

import java.util.Map;

public class RCAConfigurationProbe extends AnalyticsProbe {
	private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCAConfigurationProbe.class);
	public RCAConfigurationProbe(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void processAnalytics() {
		String message = getParameter("RCAConfiguration");
		if (StringUtil.nil(message)) {
			newResult();
			fLog.error("Received configuration object from instance is nil");
			setError("configuration object is nil");
			return;
		}
		RCAConfiguration configurationMessage = (RCAConfiguration) AnalyticsUtil.deserializeObject(message,
				RCAConfiguration.class);
		// A false return means the counts were not changed; the error is recorded, but the method
		// still falls through and drops the parameter.
		if (!AnalyticsProbePermitManager.get().resetSemaphoreCount(configurationMessage)) {
			newResult();
			setError("Semaphore reshuffle failed");
			fLog.error("Failed to change the number of probes");
		}
		fParameters.remove("RCAConfiguration");
		return;
	}

	AnalyticProbeType getAnalyticsProbeType() {
		return AnalyticProbeType.CONFIG;
	}

}
