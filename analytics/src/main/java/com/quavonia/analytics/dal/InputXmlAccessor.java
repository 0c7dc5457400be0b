/*
 * Builds an XML description of a service's model and writes it to the input.xml file in the
 * service folder, using a CI index map, the service's sorted valid CIs and a causal graph between
 * CIs. The constructor works out the file path once. set() checks its inputs, stores them in
 * fields, then calls buildInputXML, which reads those fields through buildIntVector,
 * buildNodeTypeVector and getEdgeData. Because the builder methods read instance state, set() must
 * run before any of them is called directly. The RCA model decides whether all CIs share one node
 * type or each CI gets its own.
 */
package com.quavonia.analytics.dal;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.google.common.collect.Maps;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.AnalyticsFatalException;
import com.snc.sa.analytics.common.model.Pair;
import com.snc.sa.analytics.common.model.RCALearnerIncomingMessage;
import com.snc.sa.analytics.common.model.RCAModelEnum;
import com.snc.sa.analytics.common.query.CausalGraph;
import com.snc.sa.analytics.common.util.IAnalyticsConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.jgrapht.graph.DefaultEdge;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * It is responsible of writing input.xml file to the disk. 
 * 
 *
 */
public class InputXmlAccessor implements IAnalyticsConstants {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(InputXmlAccessor.class);
    /**
     * Together these formats give each edge-data line a shape such as "0:3_(c) 1_(p) ": the vertex
     * index, then children marked (c), then parents marked (p), each followed by a space.
     */
    private static final String VERTEX_FORMAT = "%s:";
    private static final String CHILD_VERTEX_FORMAT = "%s_(c) ";
    private static final String PARENT_VERTEX_FORMAT = "%s_(p) ";

    private static final String PNL_OBJECTS_NODE = "PNLObjects";
    private static final String VERSION_ATTRIBUTE = "version";
    private static final String VERSION_VALUE = "1.1";
    private static final String MODEL_DOMAIN_NODE = "ModelDomain";
    private static final String TYPE_NAME_ATTRIBUTE = "TypeName";
    private static final String MODEL_DOMAIN_VALUE = "ModelDomain";
    private static final String VAR_ASSOCIATIONS_NODE = "VarAssociations";
    private static final String INT_VECTOR_VALUE = "intVector";
    private static final String NODE_TYPES_NODE = "NodeTypes";
    private static final String NODE_TYPE_VECTOR_VALUE = "NodeTypeVector";
    private static final String NUMBER_OF_NODES_ATTRIBUTE = "NumberOfNodes";
    private static final String GRAPH_NODE = "Graph";
    private static final String GRAPH_VALUE = "Graph";
    private static final String SAVING_TYPE_ATTRIBUTE = "SavingType";
    private static final String BY_EDGES_VALUE = "ByEdges";

    private static String INPUT_XML_FILE_NAME = "input.xml"; // name of the InputXML file

    private String fServiceId; // serviceID
    private String fConfigId; // configID

    private String fInputXmlFilePath; // Path to input file
    /**
     * Maps a CI id to its index and its state map; insertion order sets the order of entries in
     * the node type vector, and the index is the vertex number used in the edge data.
     */
    private LinkedHashMap<String, Pair<Integer, HashMap<String, Integer>>> fCiToIndexMap;
    private List<String> fValidServiceCIs;
    private CausalGraph<String, DefaultEdge> fCausalGraph;
    private RCAModelEnum fRCAModel;
    private int fRuleCount;

    /**
     * Only serviceId is checked here. An IllegalArgumentException from the path lookup is rethrown
     * as AnalyticsFatalException.
     */
    public InputXmlAccessor(String configId, String serviceId) {
        if (StringUtil.nil(serviceId)) {
            throw new AnalyticsFatalException("serviceId is null or empty");
        }

        fServiceId = serviceId;
        fConfigId = configId;

        try {
            fInputXmlFilePath = getInputXmlFilePath();
        } catch (IllegalArgumentException ex) {
            throw new AnalyticsFatalException(String.format("Fail to get the input XML file path, serviceId: %s", serviceId), ex);
        }
    }

    /**
     * Return the path to the inputXML file
     * 
     * @return XML file path of the layer : String
     */
    public String get() {
        return fInputXmlFilePath;
    }

    /**
     * Creates and saves the input XML file.
     * 
     * @param ciToIndexMap : ciID => (ciIndex, stateMap) mapping.
     * @param sortedValidServiceCis The sorted valid CIs of the service.
     * @param causalGraph The causal graph between the CIs.
     * @param incomingMessage The RCA learner incoming message, providing the RCA model and rule count.
     */
    public void set(LinkedHashMap<String, Pair<Integer, HashMap<String, Integer>>> ciToIndexMap, List<String> sortedValidServiceCis,
            CausalGraph<String, DefaultEdge> causalGraph, RCALearnerIncomingMessage incomingMessage) {
        fLog.debug("Entering set(), create and persist input XML: {}, ServiceId: {}, runningModel: {}", fInputXmlFilePath, fServiceId,
                incomingMessage.getRcaModel());

        // Each input is checked and then stored before the next is checked, so a failure on a
        // later input leaves the earlier fields already replaced.
        if (ciToIndexMap == null || ciToIndexMap.isEmpty()) {
            throw new AnalyticsFatalException("ciToIndexMap is null or empty");
        }

        fCiToIndexMap = ciToIndexMap;

        if (sortedValidServiceCis == null || sortedValidServiceCis.isEmpty()) {
            throw new AnalyticsFatalException("validServiceCIs is null or empty");
        }

        fValidServiceCIs = sortedValidServiceCis;

        if (causalGraph == null) {
            throw new AnalyticsFatalException("causalGraph is null");
        }

        fCausalGraph = causalGraph;
        // incomingMessage was already dereferenced in the debug call above, so a null message
        // fails there with a NullPointerException, before any of these checks.
        fRCAModel = incomingMessage.getRcaModel();
        fRuleCount = incomingMessage.getRuleCount();

        // The XML is built in full before anything is written, so an exception during building
        // leaves the file on disk untouched.
        String inputXml = buildInputXML();

        try {
            RCAFileUtil.writeFileForService(fConfigId, fServiceId, fInputXmlFilePath, inputXml);
        } catch (IOException ex) {
            throw new AnalyticsFatalException(String.format("Fail to write the input XML file to disk: %s", fInputXmlFilePath), ex);
        } catch (IllegalArgumentException ex) {
            throw new AnalyticsFatalException(String.format("Fail to write the input XML file to disk: %s", fInputXmlFilePath), ex);
        }
    }

    /**
     * Build XML file
     * 
     * @return XML file : String
     */
    String buildInputXML() {

        // The node count comes from the size of the map, not from the CI list. With 4 CIs under
        // the configurable state model, NodeTypes gets NumberOfNodes 1, while Graph still gets 4.
        int numberOfNodes = fCiToIndexMap.size();
        int typeOfNodes = (fRCAModel == RCAModelEnum.CONFIGURABLE_STATE_MODEL) ? 1 : numberOfNodes;

        Document doc = XMLUtil.newDocument();
        Element root = doc.createElement(PNL_OBJECTS_NODE);
        root.setAttribute(VERSION_ATTRIBUTE, VERSION_VALUE);
        doc.appendChild(root);

        Element modelDomain = doc.createElement(MODEL_DOMAIN_NODE);
        modelDomain.setAttribute(TYPE_NAME_ATTRIBUTE, MODEL_DOMAIN_VALUE);
        root.appendChild(modelDomain);

        Element varAssociations = doc.createElement(VAR_ASSOCIATIONS_NODE);
        varAssociations.setAttribute(TYPE_NAME_ATTRIBUTE, INT_VECTOR_VALUE);
        varAssociations.setTextContent(buildIntVector(numberOfNodes));
        modelDomain.appendChild(varAssociations);

        Element nodeTypes = doc.createElement(NODE_TYPES_NODE);
        nodeTypes.setAttribute(TYPE_NAME_ATTRIBUTE, NODE_TYPE_VECTOR_VALUE);
        nodeTypes.setAttribute(NUMBER_OF_NODES_ATTRIBUTE, Integer.toString(typeOfNodes));
        nodeTypes.setTextContent(buildNodeTypeVector());
        modelDomain.appendChild(nodeTypes);

        Element graph = doc.createElement(GRAPH_NODE);
        graph.setAttribute(TYPE_NAME_ATTRIBUTE, GRAPH_VALUE);
        graph.setAttribute(SAVING_TYPE_ATTRIBUTE, BY_EDGES_VALUE);
        graph.setAttribute(NUMBER_OF_NODES_ATTRIBUTE, Integer.toString(numberOfNodes));
        graph.setTextContent(getEdgeData());
        root.appendChild(graph);

        // Asks XMLUtil.toString to indent the serialized document.
        String[] tosOptions = { "indent" };
        String[] tosValues = { "yes" };
        return XMLUtil.toString(doc, tosOptions, tosValues);
    }

    /**
     * 
     * Build the variable association vector for all nodes
     * 
     * @param size number of nodes
     * @return the vector in the form "[0 1 2 ]" : String
     */
    String buildIntVector(int size) {
        // Returns "[]" for a size below 1. set() rejects an empty map, so this case is reached
        // only when the method is called directly.
        if (size < 1) {
            fLog.error("Invalid size: {}, size should >= 1", size);
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");

        for (int i = 0; i < size; i++) {
            // Under the configurable state model every variable points to node type 0, so size 3
            // gives "[0 0 0 ]". Otherwise each variable gets its own type, giving "[0 1 2 ]". Note
            // the trailing space before the bracket.
            int index = (fRCAModel == RCAModelEnum.CONFIGURABLE_STATE_MODEL) ? 0 : i;
            sb.append(index);
            sb.append(" ");
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Build node type vector
     * 
     * @return node type vector: String
     */
    String buildNodeTypeVector() {

        // The configurable model has one shared node type whose state count is the rule count plus
        // one, so ruleCount 5 gives "1:6".
        if (fRCAModel == RCAModelEnum.CONFIGURABLE_STATE_MODEL) {
            return String.format("1:%d", fRuleCount + 1);
        }

        StringBuilder sb = new StringBuilder();
        String separator = "";
        for (Pair<Integer, HashMap<String, Integer>> pair : fCiToIndexMap.values()) {
            // Each CI's state count is its state map size plus one. Three CIs with 2, 0 and 4
            // states give "1:3,1:1,1:5", in map insertion order.
            int stateCount = pair.getSecond().size() + 1;
            sb.append(separator);
            sb.append(String.format("1:%s", stateCount));
            separator = ",";
        }

        return sb.toString();
    }

    /**
     * Get edge data for input XML.
     * 
     * @return edge data: String
     */
    String getEdgeData() {
        // Builds adjacency maps in both directions, keyed by CI index. Sets absorb duplicate edges
        // between the same pair of CIs.
        HashMap<Integer, HashSet<Integer>> parentToChildrenMap = Maps.newHashMap();
        HashMap<Integer, HashSet<Integer>> childToParentsMap = Maps.newHashMap();
        Set<DefaultEdge> edges = fCausalGraph.edgeSet();
        for (DefaultEdge edge : edges) {
            // Vertices are matched by their toString() against the map keys. A vertex missing from
            // fCiToIndexMap makes getCiIndex throw a NullPointerException.
            Integer source = getCiIndex(fCausalGraph.getEdgeSource(edge).toString());
            Integer target = getCiIndex(fCausalGraph.getEdgeTarget(edge).toString());
            if (!parentToChildrenMap.containsKey(source)) {
                parentToChildrenMap.put(source, new HashSet<Integer>());
            }

            HashSet<Integer> childrenSet = parentToChildrenMap.get(source);
            childrenSet.add(target);

            if (!childToParentsMap.containsKey(target)) {
                childToParentsMap.put(target, new HashSet<Integer>());
            }

            HashSet<Integer> parentsSet = childToParentsMap.get(target);
            parentsSet.add(source);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fValidServiceCIs.size(); i++) {
            sb.append(String.format(VERTEX_FORMAT, i));
            HashSet<Integer> childrenSet = parentToChildrenMap.get(i);
            if (childrenSet != null && !childrenSet.isEmpty()) {
                for (Integer childIndex : childrenSet) {
                    sb.append(String.format(CHILD_VERTEX_FORMAT, childIndex));
                }
            }

            HashSet<Integer> parentsSet = childToParentsMap.get(i);
            if (parentsSet != null && !parentsSet.isEmpty()) {
                for (Integer parentIndex : parentsSet) {
                    sb.append(String.format(PARENT_VERTEX_FORMAT, parentIndex));
                }
            }

            sb.append("\n");
        }

        String edgeData = sb.toString();
        // Because set() requires a non-empty CI list, the text holds at least "0:\n". This check
        // can only log; it never changes the return value.
        if (StringUtil.nil(edgeData)) {
            fLog.error("getEdgeData(), graph should not be empty");
        }

        return edgeData;
    }

    /**
     * Helper method to get Ci Index
     * 
     * @param ciId
     *            CI Id: String
     * @return Index of CI: int
     */
    Integer getCiIndex(String ciId) {
        // An unknown ciId gives a null pair, so getFirst() throws a NullPointerException.
        Pair<Integer, HashMap<String, Integer>> pair = fCiToIndexMap.get(ciId);
        return pair.getFirst();
    }

    /**
     * Get XML file location for the service
     * 
     * @return XML file location: String
     */
    private String getInputXmlFilePath() {
        // The file path is the service folder combined with input.xml. An IllegalArgumentException
        // from RCAFileUtil propagates up to the constructor's catch.
        String serviceFolderPath = RCAFileUtil.getServiceFolderPath(fConfigId, fServiceId);
        return RCAFileUtil.combinePaths(serviceFolderPath, INPUT_XML_FILE_NAME);
    }
}
