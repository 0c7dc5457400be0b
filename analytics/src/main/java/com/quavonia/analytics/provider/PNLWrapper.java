package com.quavonia.analytics.provider;

import java.io.IOException;

/**
 * Provides static methods to load the JNI shared library once <code>OS</code> has been identified.
 *
 */
public class PNLWrapper {

	private static final String MAC_OSX_JNI_LIB_NAME = "pnl-macosx";
	private static final String LINUX_JNI_LIB_NAME = "pnl-linux";
	private static final String LINUX_JNI_LIB_32BIT_NAME = "pnl-linux-32";
	private static final String WINDOWS_JNI_LIB_NAME = "pnl-windows";
	private static final String SIXTY_FOUR_BIT = "64";
	private static final String SYS_PROPERTY_FOR_64_BIT = "sun.arch.data.model";
	
	/**
	 * Exactly one of LOAD_INFO or LOAD_ERROR is set after class initialization; LOAD_FAILURE is
	 * non-null only when the catch block ran.
	 */
	private static final Throwable LOAD_FAILURE;
	private static final String LOAD_INFO;
	private static final String LOAD_ERROR;
	
	static {
		Throwable exception = null;
		String info = null;
		String error = null;
		// Catching Throwable also covers UnsatisfiedLinkError from loadLibrary, so a missing
		// library leaves the class usable and the error is reported through getLoadError instead.
		try {
			// Mac OS X is tested before the others because each check is a substring match on
			// os.name; the first match wins.
			if (isMacOSX()) {
				System.loadLibrary(MAC_OSX_JNI_LIB_NAME);
				info = String.format("Mac OS and loaded %s JNI library ", MAC_OSX_JNI_LIB_NAME);
			} else if (isLinux()) {
				// Only an exact "64" value selects the 64-bit library; a missing or any other
				// value falls back to the 32-bit build.
				if (is64()) {
					System.loadLibrary(LINUX_JNI_LIB_NAME);
					info = String.format("Linux OS 64 bit and loaded %s JNI library ", LINUX_JNI_LIB_NAME);
				} else {
					System.loadLibrary(LINUX_JNI_LIB_32BIT_NAME);
					info = String.format("Linux OS 32 bit and loaded %s JNI library ", LINUX_JNI_LIB_32BIT_NAME);
				}
			} else if (isWindows()) {
				System.loadLibrary(WINDOWS_JNI_LIB_NAME);
				info = String.format("Windows OS and loaded %s JNI library ", WINDOWS_JNI_LIB_NAME);
			} else {
				error = "Unsupported OS and cannot load JNI libary";
			}
		} catch (Throwable e) {
			error = "Failed to figure out OS";
			exception = e;
		}
		LOAD_FAILURE = exception;
		LOAD_INFO = info;
		LOAD_ERROR = error;
	}
	
	public static String getLoadInfo() {
		return LOAD_INFO;
	}
	
	public static String getLoadError() {
		return LOAD_ERROR;
	}
	
	public static Throwable getLoadException() {
		return LOAD_FAILURE;
	}
	
	private static boolean isMacOSX() {
		// os.name is assumed non-null; a null value would throw inside the static block and be
		// recorded as a load failure.
		return (System.getProperty("os.name").indexOf("Mac OS X") > -1);
	}
	
	private static boolean isLinux() {
		return (System.getProperty("os.name").indexOf("Linux") > -1);
	}
	
	private static boolean is64() {
		return SIXTY_FOUR_BIT.equals(System.getProperty(SYS_PROPERTY_FOR_64_BIT));
	}
	
	private static boolean isWindows() {
		return (System.getProperty("os.name").indexOf("Windows") > -1);
	}
	

	public static native void learnParams(String bif, String json, String output)
			throws IOException; 
	
	public static native float query(String bif, int[] observedNodes, int[] observedStates,
			int queryNode, int queryState) throws IOException; 

	/**
	 * Learn structure from json data and output to file
	 * 
	 * @param output
	 *            String filename to put results in
	 * @param json
	 *            String Json file with data to use as input
	 * @param alg
	 *            String Structure learning algorithm to use
	 */
	public static native void learnStructure(String output, String json,
			String alg) throws IOException;

	/**
	 * Generate sample records from a network and write them to a file
	 * 
	 * @param bif
	 *            String bayesian network file to use
	 * @param outjson
	 *            String filename to use for output
	 * @param sampleCount
	 *            int number of sample records to generate
	 */
	public static native void generateSamples(String bif, int sampleCount,
			String outjson) throws IOException;

	/**
	 * Get observed map and write samples based on that map to output file
	 * 
	 * @param bif
	 *            String bif network to generate samples from
	 * @param sampleCount
	 *            int number of samples to generate
	 * @param nodes
	 *            int[] of node IDs used in sampling
	 * @param states
	 *            int[] o state indexes for nodes in <code>nodes</code> array
	 * @param outputFile
	 *            String filename to use for output
	 */
	public static native void generateSamplesWithEvidence(String bif,
			int sampleCount, int[] nodes, int[] states, String outputFile)
			throws IOException;

	/**
	 * On the desired PNLWrapper, calls a simple query that will load the
	 * appropriate pnl network
	 * 
	 * @param modelFile
	 *            String network file to query
	 * @return exception that occurred, or null if nothing thrown
	 */
	public static Throwable setupPNLForMultithreading(final String modelFile) {
	    // Fixed evidence of nodes 0 and 1 in states 1 and 0 with query node 6 assumes the model
	    // has at least seven nodes; the result is discarded, only the loading side effect matters.
	    int[] evidence = new int[] { 0, 1 };
        int[] state = new int[] { 1, 0 };
        int queryNode = 6;
        int queryState = 1;
        try {
            query(modelFile, evidence, state, queryNode, queryState);
        } catch (final Exception ex) {
            return ex;
        }
        return null;
	}

}
