package com.quavonia.analytics.message;

import com.glide.collections.StringList;
import com.glide.collections.StringSet;
import com.glide.util.StringUtil;
import com.google.common.collect.Maps;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.analytics.dal.InputObAccessor;
import com.quavonia.analytics.dal.InputXmlAccessor;
import com.quavonia.analytics.dal.SingleObservationRecordAccessor;
import com.snc.sa.analytics.common.model.AnalyticsException;
import com.snc.sa.analytics.common.model.AnalyticsFatalException;
import com.snc.sa.analytics.common.model.GroupedAlertEntry;
import com.snc.sa.analytics.common.model.ObservationPayload;
import com.snc.sa.analytics.common.model.Pair;
import com.snc.sa.analytics.common.model.RCALearnerIncomingMessage;
import com.snc.sa.analytics.common.model.RCAModelEnum;
import com.snc.sa.analytics.common.query.CausalGraph;
import com.snc.sa.analytics.common.util.IAnalyticsConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jgrapht.graph.DefaultEdge;

/**
 * Input Message from RCALearner is stored as Input OB and Input XML. This class handles ob retrieval, combination,
 * sorting, and persistence.
 */
public class IncomingMessageBroker implements IAnalyticsConstants {

    private static AnalyticsLog fLog = AnalyticsLog.getLogger(IncomingMessageBroker.class);

    /** Service configured Cis (post-transitive reduction and post-subgraph merge) mapping to index(value1) and alerts index (value2). */
    private LinkedHashMap<String, Pair<Integer, HashMap<String, Integer>>> fCIToIndexMap;
    private List<Pair<String, String>> fUpdatedEdges;

    private final RCALearnerIncomingMessage fIncomingMessage;
    private final String fServiceId;
    private final String fConfigId;

    private final InputObAccessor fInputObAccessor;
    private final InputXmlAccessor fInputXmlAccessor;

    private String fInputObFilePath;
    private String fInputXmlFilePath;

    private StringSet fLatestServiceCis;
    /** latest service CIs that alerted in the history observations **/
    private StringSet fValidServiceCis;
    /** sorted valid CIs **/
    private List<String> fSortedValidServiceCis;

    /** Was at least one observation alert < metric.name >< resource.name > found? **/
    private boolean fFoundCombinedStateNotEmpty;

    /**
     * Filled only once combineObs has run in the constructor.
     */
    public LinkedHashMap<String, Pair<Integer, HashMap<String, Integer>>> getCIToIndexMap() {
        return fCIToIndexMap;
    }

    public List<Pair<String, String>> getUpdatedEdges() {
        return fUpdatedEdges;
    }

    public String getInputObFilePath() {
        return fInputObFilePath;
    }

    public String getInputXmlFilePath() {
        return fInputXmlFilePath;
    }

    /**
     * All the work happens here: CIs are resolved, the graph is reduced, and the input OB and XML
     * are written before the constructor returns.
     */
    public IncomingMessageBroker(RCALearnerIncomingMessage incomingMessage) {
        fIncomingMessage = incomingMessage;

        fServiceId = fIncomingMessage.getServiceId();
        fConfigId = fIncomingMessage.getConfigId();

        // initialize accessors
        fInputObAccessor = new InputObAccessor(fConfigId, fServiceId);
        fInputObFilePath = fInputObAccessor.get();

        fInputXmlAccessor = new InputXmlAccessor(fConfigId, fServiceId);
        fInputXmlFilePath = fInputXmlAccessor.get();

        initSequence();
    }

    /**
     * Set CI id to index mapping first, then combine obs and persist the input ob and input xml
     */
    private void initSequence() {
        fLog.debug("Entering initSequence() for ServiceId: {}", new Object[]{fServiceId});

        // latestServiceCis is closely related to edge content, retrieve first
        fLatestServiceCis = getLatestServiceCis();
        fValidServiceCis = getValidServiceCis();
        List<Pair<String, String>> rawEdges = fIncomingMessage.getEdges();

        // Order matters: reduce to the valid CIs first, then reconnect subgraphs, and only then
        // read the edges and the topological order that combineObs and persistInputXml depend on.
        CausalGraph<String, DefaultEdge> causalGraph = CausalGraph.createCausalGraph(rawEdges);
        causalGraph.reduce(fValidServiceCis);
        causalGraph.connectSubGraphs();
        fUpdatedEdges = causalGraph.getEdges();
        fSortedValidServiceCis = causalGraph.topoSort();

        String combinedObs = combineObs();
        persistInputOb(combinedObs);
        persistInputXml(causalGraph);
        fLog.debug("Exiting initSequence() for ServiceId: {}", new Object[]{fServiceId});
    }

    /**
     * Retrieve latest service CIs from edge content in fIncomingMessage
     * 
     * @return service CI sys_ids from edge content in fIncomingMessage
     */
    private StringSet getLatestServiceCis() {
        List<Pair<String, String>> edges = fIncomingMessage.getEdges();
        StringSet latestServiceCis = new StringSet();
        for (Pair<String, String> pair : edges) {
            latestServiceCis.add(pair.getFirst());
            latestServiceCis.add(pair.getSecond());
        }
        // An empty edge list means no CIs at all, which is fatal rather than an empty result.
        if (latestServiceCis.isEmpty()) {
            throw new AnalyticsFatalException(
                    String.format("latestServiceCis should not be empty, service %s", fServiceId));
        }
        return latestServiceCis;
    }

    /**
     * 
     * @return latest service CIs that alerted in the history observations
     */
    private StringSet getValidServiceCis() {
        StringSet validServiceCis = new StringSet();
        StringSet allCiHasAlerts = new StringSet();
        StringList observationIds = fIncomingMessage.getObservationIds();
        fLog.info("Observation sys_id list for service {}: {}", new Object[]{fServiceId, observationIds.toString()});
        // Observations that fail to load are skipped; the run only fails if none of them
        // contributes an alerting CI.
        for (String sysId : observationIds) {
            ObservationPayload ob = getSingleObservation(sysId);
            if (ob == null) {
                fLog.error(String.format("Failed to retrieve observation record for sys_id: %s", sysId));
                continue;
            }
            StringSet ciHasAlerts = getCiHasAlerts(ob);
            allCiHasAlerts.addAll(ciHasAlerts);
        }
        if (allCiHasAlerts.isEmpty()) {
            throw new AnalyticsFatalException(
                    String.format("allCiHasAlerts should not be empty, service %s", fServiceId));
        }
        // Valid CIs are those that are both in the edges and alerted at least once; for example
        // edges over {A,B,C} with alerts on {B,C,D} give {B,C}.
        validServiceCis.addAll(fLatestServiceCis);
        // retain CIs that ALSO exist in allCiHasAlerts
        validServiceCis.retainAll(allCiHasAlerts);
        // Fewer than two CIs leaves no causal pair to learn, so this is treated as fatal.
        if (validServiceCis.size() < 2) {
            throw new AnalyticsFatalException(String.format("validServiceCIs:[%s] should not be less than 2, service %s",
                    validServiceCis.size(), fServiceId));
        }
        return validServiceCis;
    }

    /**
     * Function to retrieve a single observation record
     * 
     * @param sysId
     *            Observation sys_id
     * @return null, if failed to retrieve a single observation record
     */
    private ObservationPayload getSingleObservation(String sysId) {
        // Returns null instead of throwing so one bad record does not stop the loop over
        // observation ids.
        ObservationPayload ob = null;
        try {
            SingleObservationRecordAccessor accessor = new SingleObservationRecordAccessor(fConfigId, fServiceId,
                    sysId);
            ob = accessor.get();
        } catch (AnalyticsException e) {
            fLog.error(String.format("Fail to retrieve single observation record, sys_id: %s, serviceId: %s", sysId,
                    fServiceId), e);
        }
        return ob;
    }

    /**
     * 
     * @param ob
     *            ObservationPayload
     * @return Set of CI sys_ids that had alerted
     */
    private StringSet getCiHasAlerts(ObservationPayload ob) {
        StringSet ciHasAlerts = new StringSet();
        for (Map<String, GroupedAlertEntry> map : ob.getPayload()) {
            ciHasAlerts.addAll(map.keySet());
        }
        return ciHasAlerts;
    }

    /**
     * Helper function to get observation payload, and combine multiple observation into one observation object.
     * 
     * @return combined multiple observation string, rows separated by line separator.
     */
    private String combineObs() {
        fLog.debug("Entering combineObs() for ServiceId: {}", new Object[]{fServiceId});

        // Indexes are assigned 0..n-1 in topological order; the containsKey check means a repeated
        // CI keeps its first index.
        fCIToIndexMap = Maps.newLinkedHashMap();
        for (String ci : fSortedValidServiceCis) {
            if (!fCIToIndexMap.containsKey(ci)) {
                Pair<Integer, HashMap<String, Integer>> pair = new Pair<>();
                pair.setFirst(fCIToIndexMap.size());
                pair.setSecond(new HashMap<String, Integer>());
                fCIToIndexMap.put(ci, pair);
            }
        }

        StringBuilder sb = new StringBuilder();
        String lineSeparator = "";
        StringList observationIds = fIncomingMessage.getObservationIds();
        fLog.info("Observation sys_id list for service {}: {}", new Object[]{fServiceId, observationIds.toString()});
        // Each observation is fetched again here even though getValidServiceCis already loaded it;
        // a record can fail here and still have counted toward the valid CIs.
        for (String sysId : observationIds) {
            ObservationPayload ob = getSingleObservation(sysId);
            if (ob == null) {
                fLog.error(String.format("Failed to retrieve observation record for sys_id: %s", sysId));
                continue;
            }
            List<Map<String, GroupedAlertEntry>> ciSysIdToAlertEntryMaps = ob.getPayload();
            for (Map<String, GroupedAlertEntry> ciSysIdToAlertEntryMap : ciSysIdToAlertEntryMaps) {
                // One PNL row per payload map; every valid CI defaults to state 0 ("no alert"), so
                // all rows have the same width and column order.
                LinkedHashMap<String, Integer> ciSysIdToStateIndexMap = new LinkedHashMap<>();
                // Going through all of the sorted history CIs and putting 0 as initial state for all of them
                for (String ci : fSortedValidServiceCis) {
                    ciSysIdToStateIndexMap.put(ci, 0);
                }

                for (Map.Entry<String, GroupedAlertEntry> entry : ciSysIdToAlertEntryMap.entrySet()) {
                    addToMaps(ciSysIdToStateIndexMap, entry);
                }

                // The separator is empty before the first row and LINE_SEPARATOR afterwards, so
                // there is no leading blank line.
                sb.append(lineSeparator);
                lineSeparator = LINE_SEPARATOR;
                sb.append(buildRowPnl(ciSysIdToStateIndexMap));
            }
        }

        if (fCIToIndexMap.isEmpty()) {
            throw new AnalyticsFatalException(
                    String.format("fCIToIndexMap should not be empty, service %s", fServiceId));
        }

        // The multi-state model ends with one all-zero row; otherwise ending rows 0..ruleCount are
        // appended.
        if (fIncomingMessage.getRcaModel() == RCAModelEnum.MULTI_STATE_MODEL) {
            // At least one alert must carry a non-empty combined state, otherwise every row would
            // be all zeros.
            if (!fFoundCombinedStateNotEmpty) {
                throw new AnalyticsFatalException(String.format(
                        "Running in multiple state model, but found no data with metric and resource name populated for service %s",
                        fServiceId));
            }
            sb.append(lineSeparator);
            lineSeparator = LINE_SEPARATOR;
            sb.append(buildZeroRowPnl(fSortedValidServiceCis.size()));
        } else {
            // add end stage observation
            sb.append(LINE_SEPARATOR);
            sb.append(buildEndingRowPnl(fIncomingMessage.getRuleCount(), fSortedValidServiceCis.size()));
        }

        String combinedObs = sb.toString();
		if (StringUtil.nil(combinedObs)) {
			throw new AnalyticsFatalException("combinedObs should not be empty");
		}
		return combinedObs;
	}

    /**
     * 
     * @param ciSysIdToStateIndexMap
     *            Map of CI sys_ids to state index
     * @param entry
     *            Entry of CI sys_id to GroupedAlertEntry
     */
    private void addToMaps(LinkedHashMap<String, Integer> ciSysIdToStateIndexMap,
            Map.Entry<String, GroupedAlertEntry> entry) {
        String ciSysId = entry.getKey();
        GroupedAlertEntry groupedAlertEntry = entry.getValue();
        // Alerts on CIs outside the valid set are ignored, so they never add a column or a state
        // index.
        if ((fCIToIndexMap.containsKey(ciSysId)) && (ciSysIdToStateIndexMap.containsKey(ciSysId))) {
            Pair<Integer, HashMap<String, Integer>> pair = fCIToIndexMap.get(ciSysId);
            HashMap<String, Integer> stateToIndexMap = pair.getSecond();
            if (fIncomingMessage.getRcaModel() == RCAModelEnum.CONFIGURABLE_STATE_MODEL) {
                String state = String.valueOf(groupedAlertEntry.getRuleIndex());
                if (!stateToIndexMap.containsKey(state)) {
                    // State indexes start at 1 because 0 means no alert; for example states
                    // "x","y" seen in that order map to 1 and 2 for that CI.
                    Integer index = stateToIndexMap.size() + 1;
                    stateToIndexMap.put(state, index);
                }
                ciSysIdToStateIndexMap.put(ciSysId, stateToIndexMap.get(state));
            } else {
                String state = groupedAlertEntry.getCombinedState();
                // In the multi-state model an entry with an empty combined state leaves the CI at
                // 0 and does not set fFoundCombinedStateNotEmpty.
                if (StringUtil.notNil(state)) {
                    this.fFoundCombinedStateNotEmpty = true;
                    if (!stateToIndexMap.containsKey(state)) {
                        Integer index = stateToIndexMap.size() + 1;
                        stateToIndexMap.put(state, index);
                    }
                    ciSysIdToStateIndexMap.put(ciSysId, stateToIndexMap.get(state));
                }
            }
        }
    }

    /**
     * Build a string representation of a row for multiple state model with only zeros.
     * 
     * @param size
     *            number of latest CI sysIds
     * @return String representation of a row which only contains of zeros
     */
    private String buildZeroRowPnl(int size) {
        StringBuilder row = new StringBuilder();
        String separator = "";
        for (int i = 0; i < size; i++) {
            row.append(separator);
            separator = " ";
            row.append(0);
        }
        return row.toString();
    }

    /**
     * Function to build ending rows, one per state index from 0 to endIndex, with every CI set to that index.
     * 
     * @param endIndex
     *            last state index
     * @param size
     *            number of CIs per row
     * @return ending rows separated by line separator
     */
    private String buildEndingRowPnl(int endIndex, int size) {
        StringBuilder row = new StringBuilder();

        // Inclusive bound: endIndex 2 and size 3 gives rows "0 0 0", "1 1 1" and "2 2 2", with no
        // trailing separator.
        for (int i = 0; i <= endIndex; i++) {
            String separator = "";
            for (int j = 0; j < size; j++) {
                row.append(separator);
                separator = " ";
                row.append(i);
            }
            //DO NOT add line separator if this is last row for end rows
            if (i != endIndex) {
                row.append(LINE_SEPARATOR);
            }
        }
        return row.toString();
    }

    /**
     * Helper function to build row PNL, represented as list of alert indicies for each CI
     * 
     * @param ciToAlertIndexMap
     *            CI to alert index mapping
     * @return string of alert data text
     */
    private String buildRowPnl(LinkedHashMap<String, Integer> ciToAlertIndexMap) {
        StringBuilder row = new StringBuilder();
        String separator = "";
        // Relies on the LinkedHashMap iteration order, which was seeded with the sorted CIs, to
        // keep the column order fixed.
        for (Integer value : ciToAlertIndexMap.values()) {
            row.append(separator);
            separator = " ";
            row.append(value);
        }
        return row.toString();
    }

    /**
     * Persist combined obs through the input ob accessor
     */
    private void persistInputOb(String inputObservation) {
        fLog.debug("Entering persistInputOb() for ServiceId: {}", new Object[]{fServiceId});
        fInputObAccessor.set(inputObservation);
    }

    /**
     * Persist input xml through the input xml accessor
     * 
     * @param causalGraph
     *            is a non-null graph, does not require any further null checks.
     */
    private void persistInputXml(CausalGraph<String, DefaultEdge> causalGraph) {
        fLog.debug("Entering persistInputXml() for ServiceId: {}", new Object[]{fServiceId});
        // Writes the CI index map, the sorted CIs and the reduced graph so the XML matches the
        // column order of the input OB.
        fInputXmlAccessor.set(fCIToIndexMap, fSortedValidServiceCis, causalGraph, fIncomingMessage);
    }
}
