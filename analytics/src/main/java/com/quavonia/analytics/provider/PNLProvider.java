package com.quavonia.analytics.provider;

import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.analytics.events.AnalyticsShutdownHandler;
import com.quavonia.analytics.message.IncomingMessageBroker;
import com.quavonia.analytics.message.OutgoingMessageBroker;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.FileSystem;
import com.snc.sa.analytics.common.model.AnalyticsException;
import com.snc.sa.analytics.common.model.AnalyticsFatalException;
import com.snc.sa.analytics.common.model.RCAExecutionState;
import com.snc.sa.analytics.common.model.RCALearnerIncomingMessage;
import com.snc.sa.analytics.common.model.RCALearnerOutgoingMessage;
import com.snc.sa.analytics.common.query.EntityState;
import com.snc.sa.analytics.common.query.RCAQuery;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * PNLProvider for learning and querying
 */
public class PNLProvider implements IRCAProvider {
    private static String MID_ANALYTICS_JAR_FILE = "mid-analytics.jar";
    private static String PNLWRAPPER_CLASS_FILE = "PNLWrapper.class";

    private AnalyticsLog fLog = AnalyticsLog.getLogger(PNLProvider.class);

    private PNLProvider()
    {
    }

    private static class SingletonHolder
    {
        /**
         * The holder class builds the instance lazily and thread safely on the first getInstance
         * call.
         */
        private static final PNLProvider INSTANCE = new PNLProvider();
    }

    @SuppressWarnings("javadoc")
    public static PNLProvider getInstance()
    {
        // Every getInstance call makes sure the native library is loaded, including after a
        // shutdown has unloaded it.
        SingletonHolder.INSTANCE.initPnl();
        return SingletonHolder.INSTANCE;
    }

    /**
     * Volatile so the unsynchronized first check in initPnl sees a path written by another thread;
     * null means the library is not loaded.
     */
    private volatile File fPnlPath = null;

    private boolean fShutdown = false;
    private int fRefCount = 0;
    private int fMaxRefCount = 0;

    /**
     * Must pair with addReference; the last caller out runs a shutdown that was deferred while
     * calls were running.
     */
    private synchronized void releaseReference() {
        fRefCount--;
        if (fRefCount == 0  && fShutdown)
            lockedShutdown();
    }

    private synchronized void addReference() {
        fRefCount++;
        if (fRefCount > fMaxRefCount)
            fMaxRefCount = fRefCount;
    }

    /**
     * Callers must hold the monitor; fPnlPath is cleared so a later initPnl loads the library
     * again, and a deferred shutdown is done with.
     */
    private void lockedShutdown() {
        if (fPnlPath != null) {
            PNLProxy.unloadLibrary();
            fPnlPath = null;
            fShutdown = false;
            fLog.debug("Shutdown executed. Max concurrent probes = {}", fMaxRefCount);
        }
    }

    public synchronized void shutdown() {
        fLog.debug("Received shutdown - unloading PNL Library");
        // With calls still running, unloading is left to the last releaseReference so native code
        // is never unloaded mid-call.
        if (fPnlPath != null) {
            if (fRefCount == 0)
                lockedShutdown();
            else fShutdown = true;
        }
    }

    public void initPnl() {
        // Double checked locking: the library is loaded and the shutdown listener registered only
        // once per load.
        if (fPnlPath == null) {
            synchronized (this) {
                if (fPnlPath == null) {
                    File pnlPath = findPnlPath();
                    // The path is published only after a successful load, so no other thread
                    // calls native code early and a failed load is tried again on the next call.
                    if (PNLProxy.loadLibrary(pnlPath)) {
                        fPnlPath = pnlPath;
                        // TODO validate that is loaded here by calling some PNLProxy method?
                        Events.registerListener(new AnalyticsShutdownHandler());
                    }
                }
            }
        }
    }

    @Override
    protected void finalize()
    {
    }

    protected int genVersion() {
        // model version is the current unix timestamp
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Implementation of the learn() method that takes an incoming message as parameter,
     * gets data files paths, and executes the native PNL learn function to extract PNL structure and parameters.
     *
     * @param incomingMessage The {@link RCALearnerIncomingMessage} containing the data for training.
     * @return An instance of RCALearnerOutMessage containing the results of the learn() operation, including the
     * trained service model for PNL nodes.
     */
    public final RCALearnerOutgoingMessage learn(RCALearnerIncomingMessage incomingMessage) {
        // The reference is counted before any work and always released in finally, so a pending
        // shutdown cannot be lost.
        addReference();
        RCALearnerOutgoingMessage output = null;
        try {
            // Learn service model for PNL metric nodes
            fLog.debug("Entering learn() for ServiceId: {}, ", incomingMessage.getServiceId());

            output = executeLearner(incomingMessage);
            if (output != null)
                output.setReportMetrics(incomingMessage.getMetrics());
            fLog.debug("Exiting learn() for ServiceId: {}, ", incomingMessage.getServiceId());
        } finally
        {
            releaseReference();
        }

        return output;
    }

    /**
     * Implementation of the query() method that takes a collection of RCAQuery objects as parameter,
     * gets data files paths, and executes the native PNL query function to get the probabilities for the given query.
     *
     * @param rcaQueries The queries to run; each gets its probability and latency filled in.
     * @see IRCAProvider#query(List)
     */
    public final void query(List<RCAQuery> rcaQueries) {
        addReference();
        try {
            // Query service model for PNL nodes
            fLog.debug("Entering query(), rcaQueries count: {}", rcaQueries.size());

            executeQuery(rcaQueries);
            fLog.debug("Exiting query()");
        } finally
        {
            releaseReference();
        }
    }

    /**
     * Fills in the input files from the given IncomingMessage
     *
     * @param incomingMessage
     * @return a {@link RCALearnerOutgoingMessage}
     */
    private RCALearnerOutgoingMessage executeLearner(RCALearnerIncomingMessage incomingMessage) {
        int version = genVersion();
        IncomingMessageBroker inBroker = null;
        OutgoingMessageBroker outBroker = null;
        // Built up front as FAILED so every early return hands back the service and config ids
        // plus a reason.
        RCALearnerOutgoingMessage errorOutgoingMessage = new RCALearnerOutgoingMessage();
        errorOutgoingMessage.setConfigId(incomingMessage.getConfigId());
        errorOutgoingMessage.setServiceId(incomingMessage.getServiceId());
        errorOutgoingMessage.setExecutionState(RCAExecutionState.FAILED);

        // Guards calls that start after the library was unloaded.
        if (fPnlPath == null) {
            logError(errorOutgoingMessage, null, "executeLearner called while PNL library is shut down");
            return errorOutgoingMessage;
        }

        try {
            inBroker = new IncomingMessageBroker(incomingMessage);
        } catch (AnalyticsFatalException ex) {
            logError(errorOutgoingMessage, ex,
                    "Abort learning, fail to initialize IncomingMessageBroker");
            return errorOutgoingMessage;
        } catch (AnalyticsException ex) {
            // A non-fatal AnalyticsException still leaves inBroker null, and learning needs its
            // files, so it stops here too.
            logError(errorOutgoingMessage, ex,
                    "Abort learning, error in initializing IncomingMessageBroker");
            return errorOutgoingMessage;
        }

        try {
            outBroker = new OutgoingMessageBroker(incomingMessage.getConfigId(),
                    incomingMessage.getServiceId(), version,
                    inBroker.getCIToIndexMap(), inBroker.getUpdatedEdges());
        } catch (AnalyticsFatalException ex) {
            logError(errorOutgoingMessage, ex,
                    "Abort learning, fail to initialize OutgoingMessageBroker");
            return errorOutgoingMessage;
            // since we can continue learning without updated OutgoingMessage, we still want to do learn
        } catch (AnalyticsException ex) {
            fLog.error("Continue learning, but error in initializing OutgoingMessageBroker", ex);
        }

        try {
            String mainPnlXMLFile = inBroker.getInputXmlFilePath();
            String mainPnlObservationFile = inBroker.getInputObFilePath();
            String newPnlXMLFile = outBroker.getOutputXmlFilePath();

            fLog.debug("inputXmlFilePath: {}, inputObFilePath: {}, outputXmlFilePath: {}",
                    mainPnlXMLFile, mainPnlObservationFile, newPnlXMLFile);

            // Learning runs only when all three paths are set; otherwise it is skipped and the
            // broker's result is still returned.
            if (StringUtil.notNil(mainPnlXMLFile) && StringUtil.notNil(mainPnlObservationFile)
                    && StringUtil.notNil(newPnlXMLFile)) {
                PNLProxy.learnParams(mainPnlXMLFile, mainPnlObservationFile, newPnlXMLFile);

                fLog.debug("Succeeded in learning, ServiceId: {}", incomingMessage.getServiceId());
                outBroker.setExecutionState(RCAExecutionState.SUCCEED);
            }
        } catch (Exception ex) {
            logError(errorOutgoingMessage, ex, "Exception from native code");
            return errorOutgoingMessage;
        }


        RCALearnerOutgoingMessage succeedOutgoingMessage = null;
        try {
            fLog.debug("Creating OutgoingMessage after learning, ServiceId: {}, verion: {}",
                    incomingMessage.getServiceId(), version);
            // The message from outBroker carries SUCCEED only when the native learn ran.
            succeedOutgoingMessage = outBroker.getOutgoingMessage();
        } catch (Exception ex) {
            logError(errorOutgoingMessage, ex, "Exception preparing OutgoingMessage");
            return errorOutgoingMessage;
        }
        return succeedOutgoingMessage;
    }

    private void logError(RCALearnerOutgoingMessage errorOutgoingMessage, Exception ex, String msg) {
        // The exception is folded into the text so the returned message also holds the failure
        // detail.
        String errorMsg = ex == null? msg : fLog.buildMessageWithException(msg, ex);
        fLog.error(errorMsg);
        errorOutgoingMessage.setExecutionMessage(errorMsg);
    }

    /**
     * Executes list of queries
     * @param rcaQueries
     */
    private void executeQuery(List<RCAQuery> rcaQueries) {
        int queryCount = 0;

        for(RCAQuery rcaQuery: rcaQueries) {
            long startTime = System.currentTimeMillis();

            String serviceId = rcaQuery.getServiceId();
            String configId = rcaQuery.getConfigId();
            int version = rcaQuery.getVersion();

            fLog.debug("Incoming query #: {}, {}", ++queryCount, rcaQuery.toString());

            // A probability of -1.0 is stored when the library is unloaded or both attempts fail.
            double probability = -1.0;

            if (fPnlPath != null) {
                OutgoingMessageBroker outBroker = new OutgoingMessageBroker(
                        configId, serviceId, version);

                // The first try uses the existing model file with no retrain.
                String xmlFilePath = outBroker.getOutputXmlFilePath(false /* no retrain */);

                int eventIndex = rcaQuery.getEvent().getKeyIndex();
                int eventConditionsIndex = rcaQuery.getEvent().getConditionsIndex();
                List<Integer> evidenceIndexList = Lists.newArrayList();
                List<Integer> evidenceConditionsIndexList = Lists.newArrayList();

                for (EntityState evidence : rcaQuery.getEvidences()) {
                    evidenceIndexList.add(evidence.getKeyIndex());
                    evidenceConditionsIndexList.add(evidence.getConditionsIndex());
                }

                try {
                    probability = PNLProxy.query(xmlFilePath, Ints.toArray(evidenceIndexList),
                            Ints.toArray(evidenceConditionsIndexList), eventIndex, eventConditionsIndex);
                } catch (IOException ex) { // Unexpected error, try one more time.
                    fLog.warn("Query failed with exception, need retry, xmlFilePath: {}, rcaQuery: {}", xmlFilePath, rcaQuery, ex);
                    try {
                        xmlFilePath = outBroker.getOutputXmlFilePath(true /* retrain needed*/);
                        probability = PNLProxy.query(xmlFilePath, Ints.toArray(evidenceIndexList),
                                Ints.toArray(evidenceConditionsIndexList), eventIndex, eventConditionsIndex);
                    } catch (Exception e) { // Retry failed.
                        fLog.error(String.format(
                                "Query failed with exception, xmlFilePath: %s, rcaQuery: %s",
                                xmlFilePath, rcaQuery), e);
                    }

                } catch (Exception e) {     // Failed, no retry.
                    fLog.error(String.format(
                            "Query failed with exception, xmlFilePath: %s, rcaQuery: %s",
                            xmlFilePath, rcaQuery), e);
                }
            }
            rcaQuery.setProbability(probability);

            // Latency covers the whole query, including any retry and the failed attempts.
            rcaQuery.setLatency(System.currentTimeMillis() - startTime); // time in milliseconds
        }

    }

    private File findPnlPath() {
        // The analytics jar in the probe resources comes first; the class resource is the
        // fallback.
        File jarFile = FileSystem.get().getProbeResource(MID_ANALYTICS_JAR_FILE);
        if (jarFile.exists())
            return jarFile;

        fLog.debug("Could not find mid-analytics.jar in FileSystem.getProbeResourceDir()");

        URL classUrl = getClass().getResource(PNLWRAPPER_CLASS_FILE);
        if (classUrl == null) {
            String msg = "initPnl - could not find mid-analytics.jar or PNLWrapper.class in resources";
            fLog.error(msg);
            throw new RuntimeException(msg);
        }
        fLog.debug("initPnl - found PNLWrapper.class: {}", classUrl);

        String path = getPath(classUrl);
        if (path == null) {
            String msg = String.format("Class resource resolved to %s; getPath returned null. Unxpected protocol?", classUrl);
            fLog.error(msg);
            throw new RuntimeException(msg);
        }

        File classFile = new File(path);
        if (classFile.exists()) {
            return classFile;
        }

        String msg = String.format("Class resource resolved to %s; getPath returned %s, which does not exist", classUrl, path);
        fLog.error(msg);
        throw new RuntimeException(msg);
    }

    // return a path that can be used to create a File object
    // Strip any leading "file:" from jar resource path, and resolve relative path
    // eg/ file:/usr/local/snc/midserver/test/dist/tmp/probe/resources/mid-analytics.jar!/com/.../MyClass.class
    // becomes
    //        /usr/local/snc/midserver/test/dist/tmp/probe/resources/mid-analytics.jar
    // For a plain class file, the class file and its four package folders are stripped
    // eg/ /usr/local/snc/midserver/test/dist/tmp/probe/lib/com/quavonia/analytics/provider/PNLProvider.class
    // becomes
    //     /usr/local/snc/midserver/test/dist/tmp/probe/lib
    // rather than just the class file itself.
    // Other protocols return null.
    private String getPath(URL url) {
        String protocol = url.getProtocol();
        String path = url.getPath();

        if (protocol.equals("jar")) {
            // lastIndexOf means a path holding ".jar" more than once is cut at the last one.
            int jarIndex = path.lastIndexOf(".jar");
            if (jarIndex == -1) {
                String msg = String.format("Could not find jar extension in jar url [%s]", url);
                fLog.error(msg);
                throw new RuntimeException(msg);
            }

            int jarEnd = jarIndex + 4;                        // jar ext length is 4
            int jarStart = 0;
            // The jar path looks like "file:/a/b.jar!/x"; dropping "file:" and everything after
            // ".jar" leaves "/a/b.jar".
            if (path.startsWith("file:"))
                jarStart = 5;                                 // file:
            // The URL path is percent-encoded; the file name is its decoded form.
            return URI.create(path.substring(jarStart, jarEnd)).getPath();
        }

        if (protocol.equals("file")) {
            Path classPath = Paths.get(URI.create(path).getPath());
            // Keeps all but the last five name parts, which are the class file and its four
            // package folders; a path with fewer than five parts would throw.
            Path rootPath = classPath.subpath(0, classPath.getNameCount() - 5);   // class + 4 package
            // subpath drops the root, so it is resolved against the root again to stay absolute.
            return classPath.getRoot().resolve(rootPath).toString();
        }
        return null;
    }
}
