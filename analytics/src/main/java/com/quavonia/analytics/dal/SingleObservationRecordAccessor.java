/*
 * Caches one sa_rca_input observation, found by sys_id, as a "<sysId>.dat" file in the service's
 * observation folder. get() tries the file first: it parses the JSON wrapper, extracts the encoded
 * payload, decodes and decompresses it, and maps the result to ObservationPayload. If any of those
 * steps yields nothing, get() queries the table by sys_id and writes the fetched payload back to
 * the file through set(), wrapped by createJsonWithChecksumForString. It then decodes that
 * payload, and returns null when neither the file nor the table has the record.
 */
package com.quavonia.analytics.dal;

import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.AnalyticsException;
import com.snc.sa.analytics.common.model.AnalyticsFatalException;
import com.snc.sa.analytics.common.model.ObservationPayload;
import com.snc.sa.analytics.common.util.AnalyticsUtil;
import com.snc.sa.analytics.common.util.IAnalyticsConstants;
import com.snc.sw.util.JSONUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleObservationRecordAccessor implements IAnalyticsConstants {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(SingleObservationRecordAccessor.class);
    private AnalyticsServerContext fContext;
    private String fConfigId;
    private String fServiceId;
    private String fSysId;
    private String fSinglePayloadFilePath;

    public static String OBSERVATION_FOLDER_NAME = "observation";
    //Observation history file name for sysId
    private String OB_HISTORY_FILE_NAME = "%s.dat";

    /**
     * An empty configId or serviceId raises AnalyticsFatalException, while an empty sysId raises a
     * plain AnalyticsException.
     */
    public SingleObservationRecordAccessor(String configId, String serviceId, String sysId) {
        if (StringUtil.nil(configId)) {
            throw new AnalyticsFatalException("configId is null or empty");
        }

        if (StringUtil.nil(serviceId)) {
            throw new AnalyticsFatalException("serviceId is null or empty");
        }

        if (StringUtil.nil(sysId)) {
            throw new AnalyticsException("sysId is null or empty");
        }

        fConfigId = configId;
        fServiceId = serviceId;
        fSysId = sysId;
        fContext = AnalyticsServerContext.getInstance();
        fSinglePayloadFilePath = getSingleObservationFilePath();
    }

    /**
     * Writes the given string unchanged, so callers must pass the JSON wrapper that
     * readSingleObservationFile() expects; both write failures surface as AnalyticsException.
     */
    public void set(String observationPayload) {
        try {
            RCAFileUtil.writeFileForService(fConfigId, fServiceId, fSinglePayloadFilePath, observationPayload);
        } catch (IOException ex) {
            throw new AnalyticsException(String.format("Fail to write a single observation file to disk: %s",
                    fSinglePayloadFilePath), ex);
        } catch (IllegalArgumentException ex) {
            throw new AnalyticsException(String.format("Fail to write a single observation file to disk: %s",
                    fSinglePayloadFilePath), ex);
        }
    }

    /**
     * Returns the local copy when it is readable; otherwise it falls back to the table, which also
     * refreshes the file.
     */
    public ObservationPayload get() {
        ObservationPayload ob = readSingleObservationFile();

        if (ob == null) {
            ob = querySingleObservation();
        }


        return ob;
    }

    public boolean delete() {
        return RCAFileUtil.deleteFile(fSinglePayloadFilePath);
    }

    /**
     * Returns null for a missing or empty file, unparsable JSON or an empty payload field, and
     * each of these cases sends get() to the table.
     */
    private ObservationPayload readSingleObservationFile() {
        String payload;
        String payloadJson;
        JSONObject obj;

        payloadJson = RCAFileUtil.readFile(fSinglePayloadFilePath);
        if (StringUtil.nil(payloadJson)) {
            return null;
        }
        try {
            obj = new JSONObject(payloadJson);
        } catch (JSONException e) {
            fLog.error("ObservationFile read - error");
            return null;
        }
        payload = AnalyticsUtil.getPayloadFromJson(obj);
        if (StringUtil.nil(payload)) {
            fLog.error("ObservationFile read - failed to read payload");
            return null;
        }
        // The payload field holds encoded, compressed JSON, which is restored here before it is
        // mapped to ObservationPayload.
        payloadJson = AnalyticsUtil.decodeDecompress(payload);
        return JSONUtil.fromJSON(payloadJson, ObservationPayload.class);
    }

    private ObservationPayload querySingleObservation() {
        fLog.info("Query observation for configId: {}, service: {}, sys_id: {}",
                fConfigId, fServiceId, fSysId);

        ObservationPayload ob = null;
        IGlideRecord gr = fContext.getGlideRecord("sa_rca_input");

        gr.addQuery("sys_id", fSysId);
        gr.query();

        // Only the first record for the sys_id is used, and the local file is written before the
        // payload is decoded.
        if (gr.next()) {
            String payload = gr.getValue("payload");
            set(AnalyticsUtil.createJsonWithChecksumForString(payload));
            String json = AnalyticsUtil.decodeDecompress(payload);
            ob = JSONUtil.fromJSON(json, ObservationPayload.class);
        } else {
            fLog.error("Query observation for configId: {}, service: {}, sys_id: {} not returning any record, the record could be deleted from the rca input table.",
                    fConfigId, fServiceId, fSysId);
        }

        return ob;
    }

    private String getSingleObservationFilePath() {
        String observationFolderPath = getObservationFolderPath(fConfigId, fServiceId);
        String singlePayloadFileName = String.format(OB_HISTORY_FILE_NAME, fSysId);

        return RCAFileUtil.combinePaths(observationFolderPath, singlePayloadFileName);
    }

    /**
     * Builds the same observation folder that RCAFileUtil.createFolders creates, so set() makes
     * sure the folder exists before it writes the file.
     */
    public String getObservationFolderPath(String configId, String serviceId) {
        if (StringUtil.nil(configId)) {
            throw new IllegalArgumentException("configId");
        }

        if (StringUtil.nil(serviceId)) {
            throw new IllegalArgumentException("serviceId");
        }

        return RCAFileUtil.combinePaths(
                RCAFileUtil.getServiceFolderPath(configId, serviceId),
                OBSERVATION_FOLDER_NAME);
    }
}
