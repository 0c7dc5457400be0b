/*
 * Runs the learn, query and purge probes end to end. Each test gzips and base64-encodes
 * observation JSON into sa_rca_input records, builds a learner message naming their sys_ids, runs
 * the probe and reads its first result. The version in the learner's answer then drives the rest
 * of the test: the output_<version>.xml file in the service folder, the sa_rca_output record, the
 * query version and the purge list. Each test uses its own serviceId under configId "cfg", so the
 * folders they check do not overlap, and the instance URL comes from the mid.instance.url system
 * property.
 */
package com.quavonia.analytics.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.glide.communications.RemoteGlideRecordFactory;
import com.glide.util.IGlideRecord;
import com.quavonia.analytics.dal.OutputXmlAccessor;
import com.quavonia.analytics.dal.RCAFileUtil;
import com.quavonia.mid.probe.AProbe;
import com.snc.sa.analytics.common.model.RCAExecutionState;
import com.snc.sa.analytics.common.model.RCALearnerOutgoingMessage;
import com.snc.sa.analytics.common.model.RCAPurgeData;
import com.snc.sa.analytics.common.model.RCAQueryMessage;
import com.snc.sa.analytics.common.util.AnalyticsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * The learn, query and purge jobs through their probes, on observations put in the stand-in
 * instance, and the rules they rest on.
 */
public class LearnerJobsTest {
    /**
     * Observation with ciA in rule 1 (cpu) and ciB in rule 2 (mem). It becomes row "1 1 0" of
     * input_obs.txt, and the expected map gives ciB's mem the number 1 because this record comes
     * first.
     */
    private static final String OBS_A_B = "{\"payload\":[{\"ciA\":{\"ruleIndex\":1,\"combinedState\":\"cpu\"},"
            + "\"ciB\":{\"ruleIndex\":2,\"combinedState\":\"mem\"}}]}";
    /**
     * Two maps in one record: ciB in disk with ciC in cpu, then ciA alone. They give rows "0 2 1"
     * and "1 0 0", and disk becomes ciB's second state.
     */
    private static final String OBS_B_C_AND_A = "{\"payload\":[{\"ciB\":{\"ruleIndex\":1,\"combinedState\":\"disk\"},"
            + "\"ciC\":{\"ruleIndex\":1,\"combinedState\":\"cpu\"}},{\"ciA\":{\"ruleIndex\":1,\"combinedState\":\"cpu\"}}]}";

    /**
     * Joins the instance URL and a table name with a slash.
     */
    private static String table(String table) {
        return System.getProperty("mid.instance.url") + "/" + table;
    }

    /** Puts an sa_rca_input record holding the observation and returns its sys_id. */
    private static String observation(String json) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream at the end of this block writes the rest of the compressed data,
        // so toByteArray below sees a complete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        IGlideRecord gr = new RemoteGlideRecordFactory(System.getProperty("mid.instance.url"), "u", "p")
                .newGlideRecord("sa_rca_input");
        gr.initialize();
        // The stored payload is base64 of the gzipped UTF-8 JSON.
        gr.setValue("payload", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        // insert gives the new record's sys_id, which the learner message lists as an observation
        // id.
        return gr.insert();
    }

    /**
     * Builds a learner request for configId "cfg" with edges ciA to ciB and ciB to ciC and
     * ruleCount 2. The sys_ids are joined with "\",\"" inside one quoted pair, so ids x and y
     * become ["x","y"].
     */
    private static String learnerMessage(String serviceId, String model, String... sysIds) {
        return String.format("{\"configId\":\"cfg\",\"serviceId\":\"%s\",\"edges\":[{\"first\":\"ciA\","
                + "\"second\":\"ciB\"},{\"first\":\"ciB\",\"second\":\"ciC\"}],\"observationIds\":[\"%s\"],"
                + "\"rcaModel\":\"%s\",\"ruleCount\":2}", serviceId, String.join("\",\"", sysIds), model);
    }

    /**
     * Runs a probe and gives its first result; every test here expects at least one result per
     * run.
     */
    private static AProbe.Result run(AnalyticsProbe probe) {
        probe.probe();
        return probe.getResults().get(0);
    }

    /**
     * Passes the text as the RCALearnerIncomingMessage parameter unchanged, so malformed input
     * such as "" or "{" reaches the probe as it is.
     */
    private static AProbe.Result learn(String message) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("RCALearnerIncomingMessage", message);
        return run(new RCALearnerProbe(parameters));
    }

    /**
     * Reads the learner's answer back from the result attribute of the same class name.
     */
    private static RCALearnerOutgoingMessage learned(AProbe.Result result) {
        return (RCALearnerOutgoingMessage) AnalyticsUtil.deserializeObject(
                result.getAttributes().get("RCALearnerOutgoingMessage"), RCALearnerOutgoingMessage.class);
    }

    /**
     * Files sit in the folder for configId "cfg" and the given service, for example input_obs.txt
     * or observation/<sys_id>.dat.
     */
    private static File serviceFile(String serviceId, String name) {
        return new File(RCAFileUtil.getServiceFolderPath("cfg", serviceId), name);
    }

    /**
     * Indexes refer to the learned map, where ciA is 0 and ciC is 2. The answer is read from the
     * first query of the returned message.
     */
    private static RCAQueryMessage query(String serviceId, int version) {
        // P(ciA alerting | ciC not alerting)
        Map<String, String> parameters = new HashMap<>();
        parameters.put("RCAQueryMessage", String.format("{\"rcaQueries\":[{\"configId\":\"cfg\",\"serviceId\":\"%s\","
                + "\"version\":%d,\"event\":{\"keyIndex\":0,\"conditionsIndex\":1},"
                + "\"evidences\":[{\"keyIndex\":2,\"conditionsIndex\":0}]}]}", serviceId, version));
        RCAQueryProbe probe = new RCAQueryProbe(parameters);
        probe.probe();
        return (RCAQueryMessage) AnalyticsUtil.deserializeObject(
                probe.getResults().get(0).getAttributes().get("RCAQueryMessage"), RCAQueryMessage.class);
    }

    /**
     * Learning both observations is expected to give one row per payload map plus a final all-zero
     * row and map keys ciA, ciB, ciC in that order. The model file's text must also equal the
     * payload of the sa_rca_output record for that service and version.
     */
    @Test
    public void learnWritesTheModelAndAnswersWithTheCiMap() throws Exception {
        AProbe.Result result = learn(learnerMessage("learn", "MULTI_STATE_MODEL",
                observation(OBS_A_B), observation(OBS_B_C_AND_A)));
        RCALearnerOutgoingMessage out = learned(result);

        assertNull(result.getError());
        assertEquals(RCAExecutionState.SUCCEED, out.getExecutionState());
        assertEquals("[ciA, ciB, ciC]", out.getMap().keySet().toString());
        assertEquals(1, (int) out.getMap().get("ciB").getFirst());
        assertEquals("{disk=2, mem=1}", new java.util.TreeMap<>(out.getMap().get("ciB").getSecond()).toString());
        // Rows follow the three payload maps in order, then the all-zero row; columns follow the
        // map's CI order.
        assertEquals("1 1 0\n0 2 1\n1 0 0\n0 0 0",
                new String(Files.readAllBytes(serviceFile("learn", "input_obs.txt").toPath())));
        assertTrue(serviceFile("learn", "input.xml").isFile());
        String model = new String(Files.readAllBytes(
                serviceFile("learn", "output_" + out.getVersion() + ".xml").toPath()));
        IGlideRecord gr = new RemoteGlideRecordFactory(System.getProperty("mid.instance.url"), "u", "p")
                .newGlideRecord("sa_rca_output");
        gr.addQuery("service_id", "learn");
        gr.addQuery("version", out.getVersion());
        gr.query();
        // next must find the record before getValue can read it, so a missing record fails here.
        assertTrue(gr.next());
        assertEquals(model, gr.getValue("payload"));
    }

    /**
     * By Bayes, (1/2 * 1) / (1/2 * 1 + 1/2 * 1/2) = 0.5 / 0.75 = 2/3. Counting directly, ciA is 1
     * in two of the three rows where ciC is 0.
     */
    @Test
    public void queryAnswersFromTheLearnedModel() throws Exception {
        int version = learned(learn(learnerMessage("query", "MULTI_STATE_MODEL",
                observation(OBS_A_B), observation(OBS_B_C_AND_A)))).getVersion();

        // Rows (A B C): 1 1 0, 0 2 1, 1 0 0, 0 0 0: P(A=1) = 1/2, P(C=0 | A=1) = 1, P(C=0 | A=0) = 1/2
        assertEquals(2.0 / 3, query("query", version).getRcaQueries().get(0).getProbability(), 1e-6);
    }

    /**
     * Deleting the model file means the query must find the version elsewhere; the test expects
     * the same 2/3 and the file written back. Version + 1 was never learned, so its probability
     * comes back as -1.0, compared with zero tolerance.
     */
    @Test
    public void queryRestoresAMissingModelFromTheOutputTableOrFails() throws Exception {
        int version = learned(learn(learnerMessage("restore", "MULTI_STATE_MODEL",
                observation(OBS_A_B), observation(OBS_B_C_AND_A)))).getVersion();
        File model = serviceFile("restore", "output_" + version + ".xml");
        // delete must succeed, or the restore checked below would prove nothing.
        assertTrue(model.delete());

        assertEquals(2.0 / 3, query("restore", version).getRcaQueries().get(0).getProbability(), 1e-6);
        assertTrue(model.isFile());
        // a version that neither the folder nor the table holds
        assertEquals(-1.0, query("restore", version + 1).getRcaQueries().get(0).getProbability(), 0);
    }

    /**
     * The observation file is named by sys_id under observation/ and the model file by version.
     * After the purge both are expected gone, and the result echoes the same id and version lists.
     */
    @Test
    public void purgeDeletesTheNamedObservationsAndVersions() throws Exception {
        String obs = observation(OBS_A_B);
        int version = learned(learn(learnerMessage("purge", "MULTI_STATE_MODEL", obs,
                observation(OBS_B_C_AND_A)))).getVersion();
        File obsFile = serviceFile("purge", "observation/" + obs + ".dat");
        File model = serviceFile("purge", "output_" + version + ".xml");
        assertTrue(obsFile.isFile() && model.isFile());

        Map<String, String> parameters = new HashMap<>();
        parameters.put("RCAPurgeData", String.format(
                "{\"configId\":\"cfg\",\"serviceId\":\"purge\",\"observationIds\":[\"%s\"],\"versions\":[%d]}",
                obs, version));
        AProbe.Result result = run(new RCAPurgeProbe(parameters));
        RCAPurgeData purged = (RCAPurgeData) AnalyticsUtil.deserializeObject(
                result.getAttributes().get("RCAPurgeData"), RCAPurgeData.class);

        assertNull(result.getError());
        assertFalse(obsFile.exists() || model.exists());
        assertEquals("[" + obs + "]", purged.getObservationIds().toString());
        assertEquals("[" + version + "]", purged.getVersions().toString());
    }

    /**
     * Inverts the CI map into index to sys_id, which OutputXmlAccessor takes to name the model's
     * edges. With ciA 0, ciB 1 and ciC 2, the edges print as one "parent child" line each.
     */
    @Test
    public void learnedGraphGivesTheEdgesByCiSysId() throws Exception {
        RCALearnerOutgoingMessage out = learned(learn(learnerMessage("graph", "MULTI_STATE_MODEL",
                observation(OBS_A_B), observation(OBS_B_C_AND_A))));
        HashMap<Integer, String> indexToId = new HashMap<>();
        out.getMap().forEach((ci, pair) -> indexToId.put(pair.getFirst(), ci));

        String graph = new OutputXmlAccessor("cfg", "graph", out.getVersion(), indexToId).getGraph();
        assertEquals("ciA ciB\nciB ciC\n", graph);
    }

    /**
     * The configurable model is expected to write one shared node type and a VarAssociations entry
     * of zeros for the three CIs. It is also expected to append rows "1 1 1" and "2 2 2" after the
     * usual four.
     */
    @Test
    public void configurableStateModelSharesOneNodeTypeAndEndsWithARowPerState() throws Exception {
        AProbe.Result result = learn(learnerMessage("configurable", "CONFIGURABLE_STATE_MODEL",
                observation(OBS_A_B), observation(OBS_B_C_AND_A)));

        assertEquals(RCAExecutionState.SUCCEED, learned(result).getExecutionState());
        String inputXml = new String(Files.readAllBytes(serviceFile("configurable", "input.xml").toPath()));
        assertTrue(inputXml, inputXml.contains("[0 0 0 ]</VarAssociations>"));
        assertTrue(inputXml, inputXml.contains("NumberOfNodes=\"1\" TypeName=\"NodeTypeVector\">1:3</NodeTypes>"));
        // ruleIndex 2 on ciB comes first, so it is ciB's state 1
        assertEquals("1 1 0\n0 2 1\n1 0 0\n0 0 0\n1 1 1\n2 2 2",
                new String(Files.readAllBytes(serviceFile("configurable", "input_obs.txt").toPath())));
    }

    /**
     * Empty text and an unparseable "{" give only error text. A message lacking edges,
     * observations and model fails isValid and reports INVALID_INPUT. A single alerting CI is
     * reported as FAILED, with an error about a count below 2.
     */
    @Test
    public void learnRejectsEmptyInvalidAndTooFewAlertingCis() throws Exception {
        assertEquals("Empty serialized object", learn("").getError());
        assertEquals("Empty incoming message from instance side is received at MID side", learn("{").getError());

        AProbe.Result invalid = learn("{\"configId\":\"cfg\",\"serviceId\":\"invalid\"}");
        // Even the invalid case returns an outgoing message, so learned can read its state.
        assertEquals(RCAExecutionState.INVALID_INPUT, learned(invalid).getExecutionState());
        assertTrue(invalid.getError().startsWith("Invalid incoming message"));

        AProbe.Result oneCi = learn(learnerMessage("oneCi", "MULTI_STATE_MODEL",
                observation("{\"payload\":[{\"ciA\":{\"ruleIndex\":1,\"combinedState\":\"cpu\"}}]}")));
        assertEquals(RCAExecutionState.FAILED, learned(oneCi).getExecutionState());
        assertTrue(oneCi.getError(), oneCi.getError().contains("should not be less than 2"));
    }

    /**
     * Learns once to write the observation file, replaces its checksum with "0", then learns
     * again. The second run is expected to succeed and to leave the file exactly as it was before
     * the change.
     */
    @Test
    public void observationFileFailingItsChecksumIsReadAgainFromTheInputTable() throws Exception {
        String obs = observation(OBS_A_B);
        String message = learnerMessage("checksum", "MULTI_STATE_MODEL", obs, observation(OBS_B_C_AND_A));
        learn(message);
        File obsFile = serviceFile("checksum", "observation/" + obs + ".dat");
        String good = new String(Files.readAllBytes(obsFile.toPath()));
        // The regex matches only the lowercase hex checksum value, so the rest of the file is left
        // as it was.
        Files.write(obsFile.toPath(), good.replaceAll("\"checksum\":\"[0-9a-f]+\"", "\"checksum\":\"0\"").getBytes());

        assertEquals(RCAExecutionState.SUCCEED, learned(learn(message)).getExecutionState());
        assertEquals(good, new String(Files.readAllBytes(obsFile.toPath())));
    }
}
