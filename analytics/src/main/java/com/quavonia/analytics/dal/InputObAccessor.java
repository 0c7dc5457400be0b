package com.quavonia.analytics.dal;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.AnalyticsFatalException;
import com.snc.sa.analytics.common.util.IAnalyticsConstants;

import java.io.IOException;

/**
 * It is responsible of writing input observation file to the disk.
 * 
 *
 */
public class InputObAccessor implements IAnalyticsConstants {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(InputObAccessor.class);

    private String fServiceId;
    private String fConfigId;

    private String fInputObFilePath;

    /**
     * Every service gets the same file name inside its own folder, so the service folder alone
     * keeps files apart.
     */
    private static String INPUT_OB_FILE_NAME = "input_obs.txt"; // name of the input observations file

    /**
     * Both ids are required because the file path is derived from them; validation happens before
     * the path lookup so it never sees a null or empty id.
     */
    public InputObAccessor(String configId, String serviceId) {
        if (StringUtil.nil(serviceId)) {
            throw new AnalyticsFatalException("serviceId is null or empty");
        }

        if (StringUtil.nil(configId)) {
            throw new AnalyticsFatalException("configId is null or empty");
        }

        fServiceId = serviceId;
        fConfigId = configId;

        try {
            // The path is resolved once here so that get() is valid even before set() has written
            // anything.
            fInputObFilePath = getInputObFilePath();
        } catch (IllegalArgumentException ex) {
            throw new AnalyticsFatalException(String.format("Fail to get the observation input file path, serviceId: %s", serviceId), ex);
        }
    }

    /**
     * Persist input observations to disk for the service identifier that is passed to constructor.
     * 
     * @param aggregatedObservation String The aggregated observations as a string.
     * 
     */
    public void set(String aggregatedObservation) {
        fLog.debug("Entering set(), persist input ob file: {}, ServiceId: {}, ConfigId: {}", fInputObFilePath, fServiceId, fConfigId);

        try {
            // The path is computed again here instead of using fInputObFilePath; both come from
            // the same ids, so they match.
            RCAFileUtil.writeFileForService(fConfigId, fServiceId, getInputObFilePath(), aggregatedObservation);
        } catch (IOException ex) {
            throw new AnalyticsFatalException(String.format("Fail to write the observation input file to disk: %s", fInputObFilePath), ex);
        } catch (IllegalArgumentException ex) {
            throw new AnalyticsFatalException(String.format("Fail to write the observation input file to disk: %s", fInputObFilePath), ex);
        }
    }

    /**
     * Retrieve the file path of inputOb layer.
     * 
     * @return inputOb full path : String
     */
    public String get() {
        return fInputObFilePath;
    }

    /**
     * Get input ob file's full path.
     * 
     * @return input ob file's full path : String
     */
    private String getInputObFilePath() {
        String serviceFolderPath = RCAFileUtil.getServiceFolderPath(fConfigId, fServiceId);
        return RCAFileUtil.combinePaths(serviceFolderPath, INPUT_OB_FILE_NAME);
    }
}
