/*
 * Deletes per-config directories under the analytics work folder, one for each config id in the
 * SmcPurgeData parameter. The ids whose directory deleteDir reports removed are joined and
 * returned as an attribute. Ids that would resolve outside the work folder are skipped before any
 * deletion.
 */
package com.quavonia.analytics.probe;

import com.glide.util.FileUtil;
import com.glide.util.StringUtil;
import com.google.common.collect.Sets;
import com.quavonia.analytics.dal.RCAFileUtil;
import com.snc.sa.analytics.common.model.AnalyticProbeType;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class RCASmcPurgeProbe extends AnalyticsProbe {
    public RCASmcPurgeProbe(Map<String, String> parameters) {
        super(parameters);
    }
    
    @Override
    public void processAnalytics() {
        newResult();
        String configIds = getParameter("SmcPurgeData");
        if (StringUtil.nil(configIds)) {
            setError("Empty configIds");
            return;
        }
        // A set, so an id listed twice appears once in the reply, and the join order is not
        // defined.
        Set<String> purgedConfigIds = Sets.newHashSet();
        String workFolder = RCAFileUtil.getAnalyticsWorkFolderPath();
        for(String configId: StringUtil.split(configIds)) {
            if (!isInsideFolder(workFolder, configId)) {
                continue;
            }
            if(FileUtil.deleteDir(RCAFileUtil.combinePaths(workFolder, configId))) {
                purgedConfigIds.add(configId);
            }
        }
        setAttribute("SmcPurgeData",StringUtil.join(purgedConfigIds));
    }

    /**
     * Accepts only a non-empty relative child whose canonical path lies strictly below the
     * canonical folder. With folder /w, "a" passes, "../x" resolves to /x and fails, and "."
     * equals the base and fails. Canonicalizing also resolves symbolic links, and any IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(String folder, String child) {
        if (StringUtil.nil(child) || new File(child).isAbsolute()) {
            return false;
        }
        try {
            File base = new File(folder == null ? "" : folder).getCanonicalFile();
            File target = new File(base, child).getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }
 
    AnalyticProbeType getAnalyticsProbeType() {
        return AnalyticProbeType.SMC_PURGE;
    }
}
