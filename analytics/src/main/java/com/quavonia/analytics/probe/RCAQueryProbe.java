/*
 * Executes a batch of RCA queries: deserializes an RCAQueryMessage, passes its query list to
 * PNLProvider.query, then serializes the same message back as the result. It flags an error if any
 * query reports failure.
 */
package com.quavonia.analytics.probe;

import com.glide.util.Log;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.analytics.provider.PNLProvider;
import com.snc.sa.analytics.common.model.AnalyticProbeType;
import com.snc.sa.analytics.common.model.RCAQueryMessage;
import com.snc.sa.analytics.common.query.RCAQuery;
import com.snc.sa.analytics.common.util.AnalyticsUtil;

import java.util.Map;

public class RCAQueryProbe extends AnalyticsProbe {
	private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCAQueryProbe.class);

	public RCAQueryProbe(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void processAnalytics() {
		newResult();
		if (!hasParameter("RCAQueryMessage")) {
			String errorMsg = String.format("Parameter %s does not exist.", "RCAQueryMessage");
			fLog.warn(errorMsg);
			setError(errorMsg);
			return;
		}

		RCAQueryMessage queryMessage = (RCAQueryMessage) AnalyticsUtil
				.deserializeObject(getParameter("RCAQueryMessage"), RCAQueryMessage.class);
		// Any return value is ignored; the reply and the failure check below both read the same
		// RCAQuery objects afterwards.
		PNLProvider.getInstance().query(queryMessage.getRcaQueries());
		setAttribute("RCAQueryMessage", AnalyticsUtil.serializeObject(queryMessage));

		for (RCAQuery query : queryMessage.getRcaQueries()) {
			Log.debug(query.toString());
			// A probability of exactly -1.0 marks a failed query. Several failures set the same
			// error text, and the loop continues so every query is still logged.
			if (query.getProbability() == -1.0) {
				setError("One or more queries failed to be executed");
			}
		}
		fParameters.remove("RCAQueryMessage");
	}

	AnalyticProbeType getAnalyticsProbeType() {
		return AnalyticProbeType.QUERY;
	}
}
