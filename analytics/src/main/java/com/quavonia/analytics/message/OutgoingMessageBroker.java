package com.quavonia.analytics.message;

import com.google.common.collect.Maps;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.analytics.dal.OutputXmlAccessor;
import com.snc.sa.analytics.common.model.Pair;
import com.snc.sa.analytics.common.model.RCAExecutionState;
import com.snc.sa.analytics.common.model.RCALearnerOutgoingMessage;
import com.snc.sa.analytics.common.util.IAnalyticsConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Output Message to RCALearner is stored as Output XML. This class handles output XML persistence.
 */
public class OutgoingMessageBroker implements IAnalyticsConstants {

    private static AnalyticsLog fLog = AnalyticsLog.getLogger(OutgoingMessageBroker.class);

    private final String fConfigId;
    private final String fServiceId;
    private final int fVersion;

    /** Service configured Cis mapping to index and alerts index. */
    private final LinkedHashMap<String, Pair<Integer, HashMap<String, Integer>>> fCIToIndexMap;
    /** cis mapping index to id. */
    private HashMap<Integer, String> fCIIndexToIdMap;
    private final List<Pair<String, String>> fUpdatedEdges;

    private OutputXmlAccessor fOutputXmlAccessor;

    private RCALearnerOutgoingMessage fOutgoingMessage;
    private RCAExecutionState fExecutionState;

    public RCALearnerOutgoingMessage getOutgoingMessage() {
        // Built lazily and cached, so the output XML is written on the first call only; an
        // execution state set afterwards is not reflected.
        if (fOutgoingMessage == null) {
            fOutgoingMessage = createOutgoingMessage();
        }
        return fOutgoingMessage;
    }

    /**
     * Must be called before the first getOutgoingMessage to affect the message.
     */
    public void setExecutionState(RCAExecutionState executionState) {
        fExecutionState = executionState;
    }

    public String getOutputXmlFilePath() {
        return getOutputXmlFilePath(false);
    }

    /**
     * 
     * @param verifyFileContent
     *            whether the file content is verified
     * @return output XML file path
     */
    public String getOutputXmlFilePath(boolean verifyFileContent) {
        if (verifyFileContent) {
            return fOutputXmlAccessor.getFilePathAndVerify();
        }
        return fOutputXmlAccessor.getFilePath();
    }

    /**
     * Constructor without CI id to index mapping; only the output XML accessor is set up.
     */
    public OutgoingMessageBroker(String configId, String serviceId, int version) {
        // other fields are not initialized yet at this point.
        fConfigId = configId;
        fServiceId = serviceId;
        fVersion = version;
        fCIToIndexMap = null;
        fUpdatedEdges = null;
        fOutputXmlAccessor = new OutputXmlAccessor(fConfigId, fServiceId, fVersion);
    }

    /**
     * Public constructor.
     */
    public OutgoingMessageBroker(String configId, String serviceId, int version,
            LinkedHashMap<String, Pair<Integer, HashMap<String, Integer>>> ciToIndexMap,
            List<Pair<String, String>> updatedEdges) {
        this.fConfigId = configId;
        this.fServiceId = serviceId;
        this.fVersion = version;
        this.fCIToIndexMap = ciToIndexMap;
        this.fUpdatedEdges = updatedEdges;
        this.fExecutionState = RCAExecutionState.UNDEFINED;
        initSequence();
    }


    private void initSequence() {
        fLog.debug("Entering initSequence() for ServiceId: {}", new Object[]{fServiceId});
        fCIIndexToIdMap = createCIIndexToIdMap();
        fOutputXmlAccessor = new OutputXmlAccessor(fConfigId, fServiceId, fVersion, fCIIndexToIdMap);
        fLog.debug("Exiting initSequence() for ServiceId: {}", new Object[]{fServiceId});
    }

    /**
     * Create CI index to CI id mapping from CI id to CI index mapping
     * 
     * @return CI index to CI id mapping HashMap
     */
    private HashMap<Integer, String> createCIIndexToIdMap() {
        // Inverts value1 to the CI id; because indexes are unique the inversion loses nothing, for
        // example {A:(0,..),B:(1,..)} gives {0:A,1:B}.
        HashMap<Integer, String> ciIndexToIdMap = Maps.newHashMap();
        for (Map.Entry<String, Pair<Integer, HashMap<String, Integer>>> entry : fCIToIndexMap.entrySet()) {
            ciIndexToIdMap.put(entry.getValue().getFirst(), entry.getKey());
        }
        return ciIndexToIdMap;
    }

    /**
     * Function to persist the output XML and create the outgoing message
     * 
     * @return null, if fCIToIndexMap is null
     */
    private RCALearnerOutgoingMessage createOutgoingMessage() {
        fLog.debug("Entering createOutgoingMessage() for ServiceId: {}", new Object[]{fServiceId});
        // When constructed by OutgoingMessageBroker(String configId, String serviceId, int version),
        // fCIToIndexMap is null at this point.
        if (fCIToIndexMap == null) {
            fLog.error("Failed to create outgoing message, need to set CI id to index mapping first");
            return null;
        }

        // Persists the output XML before the message is assembled, so the message is returned only
        // after the write has been attempted.
        fOutputXmlAccessor.set();

        RCALearnerOutgoingMessage outgoingMessage = new RCALearnerOutgoingMessage();
        outgoingMessage.setConfigId(fConfigId);
        outgoingMessage.setServiceId(fServiceId);
        outgoingMessage.setGraph(fUpdatedEdges);
        outgoingMessage.setMap(fCIToIndexMap);
        outgoingMessage.setExecutionState(fExecutionState);
        outgoingMessage.setVersion(fVersion);

        return outgoingMessage;
    }
}
