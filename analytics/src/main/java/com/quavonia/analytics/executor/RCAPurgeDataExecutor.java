/*
 * Deletes a service's stored observation files and output XML versions named in an RCAPurgeData
 * request, and reports back only what was actually removed. purge checks the request, then handles
 * the observation ids and the versions one after the other, deleting each item through its own
 * accessor. Each success is collected into a new RCAPurgeData with the same config and service
 * ids. A failed delete is logged and skipped, so the remaining items are still attempted.
 */
package com.quavonia.analytics.executor;

import com.glide.collections.StringList;
import com.google.common.collect.Lists;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.analytics.dal.OutputXmlAccessor;
import com.quavonia.analytics.dal.SingleObservationRecordAccessor;
import com.snc.sa.analytics.common.model.RCAPurgeData;
import com.snc.sa.analytics.common.util.IAnalyticsConstants;

import java.util.List;

/**
 * Takes RCAPurgeData and purges the data if present: observation files and output XML files.
 */

public class RCAPurgeDataExecutor implements IAnalyticsConstants {

    private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCAPurgeDataExecutor.class);

    /**
     * Purges the observation ids and output XML versions in the given RCAPurgeData
     * 
     * @param purgeData
     *            that includes observation ids and output XML versions to be purged
     * @return copy of RCAPurgeData which only contains successfully purged data, or null if purgeData is not valid
     */
	public RCAPurgeData purge(RCAPurgeData purgeData) {
		fLog.debug("Entering purge() for ServiceId: {}", new Object[]{purgeData.getServiceId()});

		// An invalid request returns null rather than an empty result, so callers must tell null
		// apart from a result with no purged items.
		if (!purgeData.isValid()) {
			return null;
		}

		String serviceId = purgeData.getServiceId();
		String configId = purgeData.getConfigId();
		RCAPurgeData outputPurgedData = new RCAPurgeData(configId, serviceId);

		StringList obIds = purgeData.getObservationIds();
		// A null or empty list leaves the result's observation ids unset, and the versions below
		// are still processed.
		if (obIds == null || obIds.isEmpty()) {
			fLog.warn("Empty list of observation ids to be purged");
		} else {
			fLog.debug("Removing ob files: {}", new Object[]{obIds});
			StringList purgedObIds = new StringList();
			for (String obId : obIds) {
				SingleObservationRecordAccessor singleOBAccessor = makeSingleObservationRecordAccessor(configId,
						serviceId, obId);
				// Only a true return from delete counts as purged; for ids [a, b, c] where b
				// fails, the result holds [a, c].
				if (singleOBAccessor.delete()) {
					purgedObIds.add(obId);
				} else {
					fLog.error("Unable to remove ob file for observation id: {}", new Object[]{obId});
				}
			}
			fLog.debug("Removed ob files: {}", new Object[]{purgedObIds});
			outputPurgedData.setObservationIds(purgedObIds);
		}

		List<Integer> versions = purgeData.getVersions();
		if (versions == null || versions.isEmpty()) {
			fLog.warn("Empty output XML file versions to be purged");
		} else {
			List<Integer> purgedVersions = Lists.newArrayList();
			for (Integer version : versions) {
				fLog.debug("Removing output XML files for versions: {}", new Object[]{versions});
				OutputXmlAccessor accessor = new OutputXmlAccessor(configId, serviceId, version);
				if (accessor.delete()) {
					purgedVersions.add(version);
				} else {
					fLog.error("Unable to remvoe output XML file for serviceId {}, version {}",
							new Object[]{serviceId, version});
				}
			}
			fLog.debug("Removed output XML files for versions: {}", new Object[]{purgedVersions});
			// Same rule as for observations: the result lists only the versions whose delete
			// returned true.
			outputPurgedData.setVersions(purgedVersions);
		}

		return outputPurgedData;
	}

	/**
	 * Being public and overridable, this lets a subclass change how the observation accessor is
	 * built.
	 */
	public SingleObservationRecordAccessor makeSingleObservationRecordAccessor(String configId, String serviceId,
			String obsId) {

		return new SingleObservationRecordAccessor(configId, serviceId, obsId);
	}
}
