/*
 * Keeps the learned output XML for one config, service and version both as a local file under the
 * service folder and as a "cpd" payload row in the sa_rca_output table. The constructor checks the
 * ids and fixes the file path once; set() copies the local file to the table, and
 * getFilePathAndVerify() rebuilds a missing or empty local file from that row. getGraph() parses
 * the Graph text of the local file into "sourceId targetId" edge lines. It needs the CI
 * index-to-id map from the four-argument constructor and returns null without it.
 */
package com.quavonia.analytics.dal;

import com.glide.collections.StringList;
import com.glide.collections.StringSet;
import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.glide.util.XPathUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.AnalyticsException;
import com.snc.sa.analytics.common.model.AnalyticsFatalException;
import com.snc.sa.analytics.common.util.IAnalyticsConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class OutputXmlAccessor implements IAnalyticsConstants {
    private static AnalyticsLog fLog = AnalyticsLog
            .getLogger(OutputXmlAccessor.class);
    private static String GRAPH_NODE_XPATH_EXPRESSION = "/PNLObjects/BNet/Graph";
    /**
     * A graph row is "index:", then zero or more "N_(c) " tokens, then zero or more "N_(p) "
     * tokens, then anything. Group 1 is the row index, group 2 the run of child tokens and group 4
     * the run of parent tokens. Example: "3:5_(c) 7_(p) " gives index 3, children "5_(c) " and
     * parents "7_(p) ". A token is captured only when whitespace follows it; otherwise it falls
     * into the trailing ".*".
     */
    private static String LINE_PATTERN = "^\\s*(\\d+):((\\d+_\\(c\\)\\s+)*)((\\d+_\\(p\\)\\s+)*).*$";
    /**
     * Applied with find() over group 2 of LINE_PATTERN, so each match yields one child index in
     * group 1; PARENT_PATTERN does the same over group 4.
     */
    private static String CHILD_PATTERN = "(\\d+)_\\(c\\)\\s+";
    private static String PARENT_PATTERN = "(\\d+)_\\(p\\)\\s+";
    private static String OUTPUT_XML_FILE_NAME_FORMAT = "output_%s.xml";
    private String fConfigId;
    private String fServiceId;
    private int fVersion;
    private String fOutputXmlFilePath;
    private AnalyticsServerContext fContext;
    /**
     * Graph row indices map to CI ids through this field; it stays null under the three-argument
     * constructor, so getGraph() then logs an error and returns null.
     */
    private HashMap<Integer, String> fCiIndexToIdMap;
    /**
     * Caches the parsed edge text; because the check uses StringUtil.nil, an empty parse result is
     * parsed again on the next call.
     */
    private String fGraph;

    public OutputXmlAccessor(String configId, String serviceId, int version, HashMap<Integer, String> ciIndexToIdMap) {
        this(configId, serviceId, version);
        fCiIndexToIdMap = ciIndexToIdMap;
    }

    /**
     * configId and serviceId must be non-empty and version positive; for example, version 3
     * resolves to "output_3.xml" inside the config/service folder under the analytics work folder.
     */
    public OutputXmlAccessor(String configId, String serviceId, int version) {
        if (StringUtil.nil(configId)) {
            throw new IllegalArgumentException("configId");
        }

        if (StringUtil.nil(serviceId)) {
            throw new IllegalArgumentException("serviceId");
        }

        if (version <= 0) {
            throw new IllegalArgumentException("version");
        }

        fConfigId = configId;
        fServiceId = serviceId;
        fVersion = version;
        fContext = AnalyticsServerContext.getInstance();
        fOutputXmlFilePath = getOutputXmlFilePath();
    }

    //Public methods
    public int getVersion() {
        return fVersion;
    }

    /**
     * Returns true when the file is already absent, because RCAFileUtil.deleteDir treats a missing
     * file as deleted.
     */
    public boolean delete() {
        return RCAFileUtil.deleteFile(fOutputXmlFilePath);
    }

    public String getFilePath() {
        return fOutputXmlFilePath;
    }

    /**
     * Get the output XML File Path
     * 
     * @return XML file path
     * @throws AnalyticsFatalException
     *            - fail to read output xml from DB or write file to disk
     */
    public String getFilePathAndVerify() {
        // Retrieve the output xml from local disk
        String outputXml = RCAFileUtil.readFile(fOutputXmlFilePath);

        // If output xml is empty, re-retrieve from output xml table and then
        // replace the file
        if (StringUtil.nil(outputXml)) {
            fLog.warn("Failed to retrieve learned output XML from disk: {},"
                            + "retrieving from the output table...",
                    fOutputXmlFilePath);
            // The table fallback matches the same config, service, version and "cpd" type that
            // set() writes.
            outputXml = queryOutputXml();

            if (StringUtil.nil(outputXml)) {
                throw new AnalyticsFatalException(String.format(
                        "Fail to retrieve learned output XML from sa_rca_output table: %s",
                        fOutputXmlFilePath));
            }

            // write the file to local disk
            try {
                // writeFileForService creates the analytics, config, service and observation
                // folders before it writes, so a first restore on a fresh disk can still create
                // the file.
                RCAFileUtil.writeFileForService(
                        fConfigId,
                        fServiceId,
                        fOutputXmlFilePath, outputXml);
            } catch (IOException ex) {
                throw new AnalyticsFatalException(String.format(
                        "Fail to write the output XML file to disk: %s",
                        fOutputXmlFilePath), ex);
            } catch (IllegalArgumentException ex) {
                throw new AnalyticsFatalException(String.format(
                        "Fail to write the output XML file to disk: %s",
                        fOutputXmlFilePath), ex);
            }
        }

        return fOutputXmlFilePath;
    }

    public String getGraph() {
        if (fCiIndexToIdMap == null) {
            fLog.error("Failed to retrieve learned graph from output xml, need to set CI index to Id mapping first");
            return null;
        }

        // Parses lazily and only once per accessor while the result is non-empty.
        if (StringUtil.nil(fGraph)) {
            fGraph = parseOutputXml();
        }

        return fGraph;
    }

    /**
     * Write the output xml file under the local folder to the database
     * 
     * @throws AnalyticsException
     *             - if writing fails, e.g., output xml is empty
     */
    public void set() {
        // Read from the local output xml
        String outputXml = RCAFileUtil.readFile(fOutputXmlFilePath);

        if (StringUtil.nil(outputXml)) {
            throw new AnalyticsException(String.format(
                    "Failed to read output xml: %s for service: %s",
                    fOutputXmlFilePath, fServiceId));
        }

        fLog.debug("Writing output xml to sa_rca_output table, fServiceId: {}, fVersion: {}",
                fServiceId, fVersion);

        // Uses the payload type "cpd", which is the value queryOutputXml() filters on when it
        // reads the row back.
        fContext.writeToInstance(fConfigId, fServiceId, fVersion, outputXml,
                "cpd");
    }

    //Private methods

    /**
     * Query the output xml for fServiceId from sa_rca_output table.
     * 
     * @return output xml, null if the record is not existing for the
     *         fServiceId
     */
    private String queryOutputXml() {
        String outputXml = null;

        fLog.debug("Query output XML for service: {}", fServiceId);

        IGlideRecord gr = fContext.getGlideRecord("sa_rca_output");
        gr.addQuery("config_id", fConfigId);
        gr.addQuery("service_id", fServiceId);
        gr.addQuery("version", fVersion);
        gr.addQuery("payload_type", "cpd");
        gr.query();
        // Only the first matching row is read; any further matches are ignored.
        if (gr.next()) {
            outputXml = gr.getValue("payload");
        } else {
            fLog.error("Query {} table for learned output XML for service: {} not returning any record",
                    "sa_rca_output", fServiceId);
        }

        return outputXml;
    }

    /**
     * Load the output file and parse it to DG edges with cmdb_ci sys_ids
     * 
     * @return concatenated edges in StringFormat
     */
    public String parseOutputXml() {
        StringBuilder sb = new StringBuilder();

        // Reads only the local file and never falls back to the table, so call
        // getFilePathAndVerify() first if the file may be missing.
        Document doc = XMLUtil.load(fOutputXmlFilePath);
        // The XPath expression is absolute, so it resolves from the document root even though the
        // context node is the first child of the root element.
        Node graphNode = XPathUtil.selectSingleNode(doc
                .getDocumentElement().getFirstChild(), GRAPH_NODE_XPATH_EXPRESSION);
        // The Graph element's first child is taken as the text node that holds all rows, one per
        // line.
        Node graphChild = graphNode.getFirstChild();
        String graphText = graphChild.getNodeValue();
        String[] lines = graphText.split("\n");

        Pattern linePattern = Pattern.compile(LINE_PATTERN);
        // A set removes duplicate edges: row "1:2_(c) " and row "2:1_(p) " both produce the edge
        // from index 1 to index 2, and it is emitted once.
        StringSet set = new StringSet();

        for (String line : lines) {
            if (StringUtil.nil(line)) {
                continue;
            }

            Matcher lineMatcher = linePattern.matcher(line);

            if (!lineMatcher.matches()) {
                // Rows that do not match the pattern are logged and skipped, so one bad row does
                // not abort the parse.
                fLog.error(String.format("Invalid graph row: %s", line));
                continue;
            }

            String ci = lineMatcher.group(1);
            String childrenText = lineMatcher.group(2);
            String parentsText = lineMatcher.group(4);
            StringList children = new StringList();
            StringList parents = new StringList();

            if (StringUtil.notNil(childrenText)) {
                Pattern childPattern = Pattern.compile(CHILD_PATTERN);
                Matcher childMatcher = childPattern.matcher(childrenText);

                while (childMatcher.find()) {
                    String childIndex = childMatcher.group(1);
                    if (StringUtil.notNil(childIndex)) {
                        children.add(childIndex);
                    }
                }
            }

            if (StringUtil.notNil(parentsText)) {
                Pattern parentPattern = Pattern.compile(PARENT_PATTERN);
                Matcher parentMatcher = parentPattern.matcher(parentsText);

                while (parentMatcher.find()) {
                    String parentIndex = parentMatcher.group(1);
                    if (StringUtil.notNil(parentIndex)) {
                        parents.add(parentIndex);
                    }
                }
            }

            // Child tokens give edges from this row's CI to the child, and parent tokens give
            // edges from the parent to this CI, so every edge points parent to child.
            for (String child : children) {
                String edge = createEdge(ci, child);
                if (StringUtil.notNil(edge)) {
                    set.add(edge);
                }
            }

            for (String parent : parents) {
                String edge = createEdge(parent, ci);
                if (StringUtil.notNil(edge)) {
                    set.add(edge);
                }
            }
        }

        for (String s : set) {
            sb.append(s);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Resolves both indices through fCiIndexToIdMap and returns null if either is unmapped, which
     * drops the edge. Example: with map {1:"a", 2:"b"}, ("1","2") gives "a b" and ("1","9") gives
     * null.
     */
    private String createEdge(String source, String target) {
        String sourceCiId = fCiIndexToIdMap.get(Integer.parseInt(source));
        if (StringUtil.nil(sourceCiId)) {
            fLog.error(String.format("Source: %s is not in the map", source));
            return null;
        }

        String targetCiId = fCiIndexToIdMap.get(Integer.parseInt(target));
        if (StringUtil.nil(targetCiId)) {
            fLog.error(String.format("target: %s is not in the map", target));
            return null;
        }

        return String.format("%s %s", sourceCiId, targetCiId);
    }

    private String getOutputXmlFilePath() {
        return RCAFileUtil.combinePaths(
                RCAFileUtil.getServiceFolderPath(fConfigId, fServiceId),
                String.format(OUTPUT_XML_FILE_NAME_FORMAT, fVersion));
    }
}
