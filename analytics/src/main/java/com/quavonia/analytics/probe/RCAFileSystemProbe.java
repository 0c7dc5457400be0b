package com.quavonia.analytics.probe;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.AnalyticProbeType;
import com.snc.sa.analytics.common.util.IAnalyticsConstants;

import java.io.File;
import java.util.Map;

public class RCAFileSystemProbe extends AnalyticsProbe implements IAnalyticsConstants {
	private String fCurrentDirectory = ".";
	private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCAFileSystemProbe.class);

	public RCAFileSystemProbe(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void processAnalytics() {
		// The -1 sentinel survives when access throws, and the error check below relies on it.
		int usedPercent = -1;
		String dirName = System.getProperty("MID_RUN_DIR");
		try {
			if (StringUtil.nil(dirName)) {
				dirName = fCurrentDirectory;
			}
			File file = new File(dirName);
			long total = file.getTotalSpace();
			long usable = file.getUsableSpace();
			long used = total - usable;
			// Example: total 100 GB, usable 25 GB gives used 75 and 75 percent. A total of zero
			// makes the float division NaN, which rounds to 0 and is not flagged as an error.
			usedPercent = Math.round(((float) used / total) * 100f);
		} catch (SecurityException se) {
			fLog.buildMessageWithException(String.format("Exception in trying to access File System for %s", dirName),
					se);
		}

		// The result is opened first so the error and the attribute land on the same one; the
		// attribute is always set, even on error, so callers get -1 rather than nothing.
		newResult();
		if (usedPercent < 0) {
			setError(String.format("Failed to calculate the file system space for %s", dirName));
		}
		setAttribute("rcaFileSystemResult", usedPercent);
	}

	AnalyticProbeType getAnalyticsProbeType() {
		return AnalyticProbeType.FILESYSTEM;
	}
}
