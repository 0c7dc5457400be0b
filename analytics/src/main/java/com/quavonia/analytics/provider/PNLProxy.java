/*
 * Loads the PNLWrapper class in its own URLClassLoader, looks up its static methods once and
 * caches them, and exposes them as static calls that unwrap reflection failures. loadLibrary must
 * succeed before learnParams, learnStructure, query, generateSamples or
 * generateSamplesWithEvidence is called; otherwise their cached Method is null and they throw
 * RuntimeException. unloadLibrary drops every reference to the class and its loader, then forces
 * garbage collection until ClassLoaderUtils no longer lists a library whose name contains "pnl".
 * All state is held in static fields that both load and unload change.
 */
package com.quavonia.analytics.provider;

import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.mid.services.FileSystem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

/**
 * A class that exposes PNL library functions, and proxies them via reflection.
 */
public class PNLProxy {
    // Forcing GC is not guaranteed to actually garbage collect the native library,
    // so unloading does GC/sleep(1) up to 20 times waiting for the unload to stick
    private static final int PNL_PROXY_GC_LIMIT = 20;

    private final static AnalyticsLog fLog = AnalyticsLog.getLogger(PNLProxy.class);

    /**
     * fClassLoader being non-null is what loadLibrary and isLoaded treat as the library being
     * loaded.
     */
    private static Class<?> fPNLWrapper;
    private static URLClassLoader fClassLoader;

    /**
     * Resolved once per load; each call wrapper checks its own field for null to detect that the
     * library is not loaded.
     */
    private static Method fLearnParamsMethod;
    private static Method fLearnStructureMethod;
    private static Method fQueryMethod;
    private static Method fGenerateSamplesMethod;
    private static Method fGenerateSamplesWithEvidenceMethod;


    // Safe to call more than once: an existing classloader is never overwritten,
    // a repeated call only warns and returns.
    public static boolean loadLibrary(File path) {
        URI pathURI = path.toURI();
        fLog.debug("loadLibrary(\"{}\") called via proxy...", path.getAbsoluteFile());
        if (fClassLoader != null) {
            fLog.warn("loadLibrary called when library is already loaded");
            return true;
        }

        try {
            URL pathURL = pathURI.toURL();
            // With a null parent, the loader delegates only to the bootstrap loader, so PNLWrapper
            // comes from this path alone; once this loader is dropped, the class and the native
            // library bound to it can be collected.
            fClassLoader = URLClassLoader.newInstance (new URL[] { pathURL }, null);

            // loadClass does not run the static initializer; that happens on the first reflective
            // invoke, inside validateAndInitialize.
            fPNLWrapper = fClassLoader.loadClass("com.quavonia.analytics.provider.PNLWrapper");

            // Parameter types must match the wrapper's signatures exactly; a mismatch raises
            // NoSuchMethodException, which unloads the library and returns false.
            fLearnParamsMethod = fPNLWrapper.getDeclaredMethod("learnParams", String.class, String.class, String.class);
            fLearnStructureMethod = fPNLWrapper.getDeclaredMethod("learnStructure", String.class, String.class, String.class);
            fQueryMethod = fPNLWrapper.getDeclaredMethod("query", String.class, int[].class, int[].class, int.class, int.class);
            fGenerateSamplesMethod = fPNLWrapper.getDeclaredMethod("generateSamples", String.class, int.class, String.class);
            fGenerateSamplesWithEvidenceMethod = fPNLWrapper.getDeclaredMethod("generateSamplesWithEvidence", String.class, int.class, int[].class, int[].class, String.class);

            // Runs only after all five methods are resolved, so a failed native load or setup is
            // caught below and unloads everything, leaving nothing half-set.
            validateAndInitialize(path);

            fLog.debug("loadLibrary returning successfully");
            return true;

        } catch (MalformedURLException | ClassNotFoundException | NoSuchMethodException | SecurityException
                | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Failures are logged and false is returned; unchecked errors from
            // validateAndInitialize pass on to the caller. Either way the classloader is released
            // first, so a later call loads the library afresh.
            fLog.error("Could not initialize PNL Library" + e);
            unloadLibrary();
            return false;
        } catch (RuntimeException e) {
            unloadLibrary();
            throw e;
        }
    }

    /*
     * Drops all references to the wrapper class and its classloader, then forces
     * GC until the native PNL library no longer shows as loaded.
     */
    public static void unloadLibrary() {
        // A repeated call, or one made after a failed loadLibrary has already unloaded, only
        // warns.
        if (fClassLoader == null) {
            fLog.warn("unloadLibrary called when library is not loaded");
            return;
        }

        fPNLWrapper = null;
        try {
            // close releases the open jar, but the native library goes only once the loader is
            // garbage-collected, which is why the GC loop below is needed.
            fClassLoader.close();
        } catch (IOException e) {
            fLog.error("ClassLoader.close() threw IO exception: " + e);
        }
        fClassLoader = null;

        // Each Method refers to its declaring class, and that class refers to the loader, so every
        // cached Method must be cleared before GC can reclaim the loader.
        fLearnParamsMethod = null;
        fLearnStructureMethod = null;
        fQueryMethod = null;
        fGenerateSamplesMethod = null;
        fGenerateSamplesWithEvidenceMethod = null;

        int count = 0;
        // count is compared before it is incremented, so at most 20 GC and sleep rounds run; if
        // the library is already gone on entry, no round runs and count stays 0.
        while (isPnlLoaded() && count++ < PNL_PROXY_GC_LIMIT) {
            System.gc();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the caller still see the interrupt, and the
                // loop stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // When the library list cannot be read, the loop cannot tell whether the unload worked, so
        // the result is logged at debug level and not reported as an error.
        if (!fReflectionFailed && isPnlLoaded()) {
            fLog.error ("Could not unload PNL Library");
        } else {
            fLog.debug("PNL Library unloaded with {} gc cycles", count);
        }

    }

    /**
     * Reports only whether a classloader is held, not whether the native code is still mapped.
     */
    public static boolean isLoaded() {
        return fClassLoader != null;
    }

    public static void learnParams (String inputXML, String observationFile, String modelXML) throws IOException
    {
        // This guard makes a call before loadLibrary, after unloadLibrary or after a failed load
        // throw RuntimeException instead of NullPointerException.
        if(fLearnParamsMethod == null) {
            fLog.error("learnParams called before library is loaded");
            throw new RuntimeException("learnParams called before library is loaded");
        }
        try {
            // The receiver is null because the wrapper methods are static; rethrowException always
            // throws, so control reaches the end of the method only when the invoke succeeded.
            fLearnParamsMethod.invoke(null, inputXML, observationFile, modelXML);
        } catch (IllegalAccessException | InvocationTargetException e) {
            rethrowException("learnParams", e);
        }
    }

    public static void learnStructure (String inputXML, String observationFile, String modelXML) throws IOException
    {
        if(fLearnStructureMethod == null) {
            fLog.error("learnStructure called before library is loaded");
            throw new RuntimeException("learnStructure called before library is loaded");
        }
        try {
            fLearnStructureMethod.invoke(null, inputXML, observationFile, modelXML);
        } catch (IllegalAccessException | InvocationTargetException e) {
            rethrowException("learnStructure", e);
        }
    }

    public static float query (String inputXML, int [] evNodes, int [] evStates, int qNode, int qState) throws IOException {
        if(fQueryMethod == null) {
            fLog.error("query called before library is loaded");
            throw new RuntimeException("query called before library is loaded");
        }
        float result = 0f;
        try {
            // The cast unboxes the wrapper's return value; result keeps 0f only on paths where
            // rethrowException has already thrown, so 0f is never returned.
            result = (Float) fQueryMethod.invoke(null, inputXML, evNodes, evStates, qNode, qState);
        } catch (IllegalAccessException | InvocationTargetException e) {
            rethrowException("query", e);
        }
        return result;
    }

    public static void generateSamples (String inputXML, int nSamples, String outputFile) throws IOException {
        if(fGenerateSamplesMethod == null) {
            fLog.error("generateSamples called before library is loaded");
            throw new RuntimeException("generateSamples called before library is loaded");
        }
        try {
            fGenerateSamplesMethod.invoke(null, inputXML, nSamples, outputFile);
        } catch (IllegalAccessException | InvocationTargetException e) {
            rethrowException("generateSamples", e);
        }
    }

    public static void generateSamplesWithEvidence (String inputXML, int nSamples, int [] evNodes, int [] evStates, String outputFile) throws IOException {
        if(fGenerateSamplesWithEvidenceMethod == null) {
            fLog.error("generateSamplesWithEvidence called before library is loaded");
            throw new RuntimeException("generateSamplesWithEvidence called before library is loaded");
        }
        try {
            fGenerateSamplesWithEvidenceMethod.invoke(null, inputXML, nSamples, evNodes, evStates, outputFile);
        } catch (IllegalAccessException | InvocationTargetException e) {
            rethrowException("generateSamplesWithEvidence", e);
        }
    }

    /**
     * Becomes true after the first failure to read the library list, so every later isPnlLoaded
     * call answers true without trying the reflection again.
     */
    private static boolean fReflectionFailed = false;
    private static boolean isPnlLoaded() {
        if (fReflectionFailed)
            return true;

        try {
            String [] libraries = ClassLoaderUtils.getLoadedLibraries();
            for (String lib : libraries) {
                // Matching is a case-sensitive substring test, so any recorded library name
                // containing "pnl" anywhere, directory included, counts as loaded.
                if (lib.contains("pnl"))
                    return true;
            }
            return false;
        } catch (RuntimeException e)
        {
            // Assuming the library is still loaded is the cautious answer; unloadLibrary then runs
            // its full GC loop and logs at debug level.
            fReflectionFailed = true;
            fLog.error("isPnlLoaded: caught exception - assuming lib is still loaded.", e);
            return true;
        }
    }

    private static void validateAndInitialize(File path) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // This first invoke triggers PNLWrapper's static initialization; the three no-argument
        // calls that follow read back two strings and a Throwable from the wrapper.
        Method getLoadInfo = fPNLWrapper.getDeclaredMethod("getLoadInfo");
        String loadInfo = (String) getLoadInfo.invoke(null);
        if (loadInfo != null)
            fLog.debug("loadinfo returned [{}]", loadInfo);

        Method getLoadError = fPNLWrapper.getDeclaredMethod("getLoadError");
        String loadError = (String) getLoadError.invoke(null);
        // A load error is only logged; loading stops only when getLoadException returns a non-null
        // Throwable.
        if (loadError != null)
            fLog.error(String.format("loadinfo returned [%s]", loadError));

        Method getLoadException = fPNLWrapper.getDeclaredMethod("getLoadException");
        Throwable exception = (Throwable) getLoadException.invoke(null);
        if (exception != null)
        {
            String msg = "Exception while loading PNLWrapper library";
            fLog.error(msg, exception);
            throw new RuntimeException(msg, exception);
        }

        // Setup needs a network file on disk, so a missing test file throws here before any native
        // setup is attempted.
        String testFile = findTestFile();

        Method setup = fPNLWrapper.getDeclaredMethod("setupPNLForMultithreading", String.class);
        // The setup call returns its failure as a value instead of throwing it, so the value is
        // checked and rethrown here.
        Throwable setupException = (Throwable) setup.invoke(null, testFile);

        if (setupException != null)
        {
            String msg = "Exception while initializing PNLWrapper library";
            fLog.error(msg, setupException);
            throw new RuntimeException(msg, setupException);
        }
    }

    private static String findTestFile() {
        FileSystem fs = FileSystem.get();

        // Two places are checked in order, first the probe resource directory and then a path
        // relative to the home directory; the first file that exists is used.
        File testFile = fs.getProbeResource("asia_bnet.xml");
        if (testFile.exists()) {
            return testFile.getAbsolutePath();
        }

        // resolve keeps the ".." segment and getAbsolutePath does not normalise it, so the
        // returned path can contain "..".
        Path testPath = fs.getHomeDir().toPath().resolve("../mid-dist-universal/dist/skeleton/lib/asia_bnet.xml");
        testFile = testPath.toFile();
        if (testFile.exists()) {
            return testFile.getAbsolutePath();
        }

        fLog.error("Cannot locate asia_bnet.xml file!");
        throw new RuntimeException("Cannot locate asia_bnet.xml file!");
    }

    // Unwraps a reflection failure: IOException, RuntimeException and OutOfMemoryError
    // thrown by the invoked method are rethrown as they are
    private static void rethrowException(String functionName, ReflectiveOperationException e) throws IOException {
        // Every branch throws, so callers never continue past this call after a failure.
        if (e instanceof IllegalAccessException) {
            String msg = functionName + ": Illegal access exception invoking method";
            fLog.error(msg);
            throw new RuntimeException (msg, e);
        } else if (e instanceof InvocationTargetException) {
            // For example, an IOException thrown inside the wrapper's query reaches PNLProvider
            // unwrapped, which lets its single retry run; any other checked throwable or Error,
            // except OutOfMemoryError, is wrapped in RuntimeException.
            Throwable thrown = e.getCause();
            if (thrown instanceof IOException) {
                throw (IOException) thrown;
            } else if (thrown instanceof RuntimeException) {
                throw (RuntimeException) thrown;
            } else if (thrown instanceof OutOfMemoryError) {
                throw (OutOfMemoryError) thrown;

            } else throw new RuntimeException(thrown);
        } else {
            String msg = functionName + ": Unexpected Reflection exception";
            fLog.error(msg);
            throw new RuntimeException(msg, e);
        }
    }
}
