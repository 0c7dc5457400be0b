/*
 * Drives the config purge, configuration and file system probes one at a time. It checks their
 * effects on the work folder, on the permit manager that AnalyticsProbePermitManager.get returns
 * after the probe has run, and on the reported disk use.
 */
package com.quavonia.analytics.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavonia.analytics.dal.RCAFileUtil;
import com.quavonia.analytics.util.AnalyticsProbePermitManager;
import com.quavonia.mid.probe.AProbe;
import com.snc.sa.analytics.common.model.AnalyticProbeType;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

/**
 * The config purge, permits and disk use jobs through their probes.
 */
public class ServiceJobsTest {

    /**
     * Of the four comma-separated entries, only smc1 names a config folder inside the work folder.
     * The relative escape, the absolute path outside and "." are expected to be left alone and
     * missing from the reported list, and smc2 stays.
     */
    @Test
    public void smcPurgeDeletesTheNamedConfigFoldersInsideTheWorkFolderOnly() {
        RCAFileUtil.createFolders("smc1", "svc");
        RCAFileUtil.createFolders("smc2", "svc");
        File workFolder = new File(RCAFileUtil.getAnalyticsWorkFolderPath());
        File outside = new File(workFolder.getParentFile(), "outside");
        outside.mkdir();

        RCASmcPurgeProbe probe = new RCASmcPurgeProbe(new HashMap<>(Collections.singletonMap(
                "SmcPurgeData", "smc1, ../outside, " + outside.getAbsolutePath() + ", .")));
        probe.probe();

        assertEquals("smc1", probe.getResults().get(0).getAttributes().get("SmcPurgeData"));
        assertFalse(new File(workFolder, "smc1").exists());
        assertTrue(new File(workFolder, "smc2").isDirectory());
        assertTrue(outside.isDirectory());
    }

    /**
     * The JSON sets the counts for learner and smc_purge. Query and config are expected to keep 4
     * and 1, the defaults in AnalyticProbeType, and this probe returns no result.
     */
    @Test
    public void configurationSetsEachProbeTypesMaximum() {
        RCAConfigurationProbe probe = new RCAConfigurationProbe(new HashMap<>(Collections.singletonMap(
                "RCAConfiguration", "{\"probeSemaphoreCounts\":{\"learner\":5,\"smc_purge\":3}}")));
        probe.probe();

        AnalyticsProbePermitManager permits = AnalyticsProbePermitManager.get();
        assertTrue(probe.getResults().isEmpty());
        assertEquals(5, permits.getMaxPermits(AnalyticProbeType.LEARNER));
        assertEquals(3, permits.getMaxPermits(AnalyticProbeType.SMC_PURGE));
        assertEquals(4, permits.getMaxPermits(AnalyticProbeType.QUERY));
        assertEquals(1, permits.getMaxPermits(AnalyticProbeType.CONFIG));
    }

    /**
     * The attribute holds an integer percentage, expected to be above 0 and at most 100.
     */
    @Test
    public void fileSystemReportsThePercentageOfTheDiskInUse() {
        RCAFileSystemProbe probe = new RCAFileSystemProbe(new HashMap<>());
        probe.probe();

        AProbe.Result result = probe.getResults().get(0);
        int percent = Integer.parseInt(result.getAttributes().get("rcaFileSystemResult"));
        assertNull(result.getError());
        assertTrue(String.valueOf(percent), percent > 0 && percent <= 100);
    }
}
