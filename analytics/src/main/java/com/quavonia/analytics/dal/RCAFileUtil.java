package com.quavonia.analytics.dal;

import com.glide.util.FileUtil;
import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RCAFileUtil {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCAFileUtil.class);
    public static String WORKING_FOLDER_PATH = "./";
    //analytics folder name
    public static String ANALYTICS_FOLDER_NAME = "analytics";
    //work folder name
    public static String WORK_DIR = "work";
    //The sub folder name of observation
    public static String OBSERVATION_FOLDER_NAME = "observation";
    public static String DOT = ".";

    /**
     * Resolved once, when the class loads, so a later change to MID_RUN_DIR has no effect on paths
     * already built.
     */
    private static String fAnalyticsFolderPath = getAnalyticsWorkFolderPath();

    /**
     * Get the service folder full path
     *
     * @param configId
     * @param serviceId
     * @return Path of the service folder
     * @throws IllegalArgumentException
     *             if configId or serviceId is null or empty
     */
    public static String getServiceFolderPath(String configId, String serviceId) {
        if (StringUtil.nil(configId)) {
            throw new IllegalArgumentException("configId");
        }

        if (StringUtil.nil(serviceId)) {
            throw new IllegalArgumentException("serviceId");
        }

        String configFolderPath = combinePaths(fAnalyticsFolderPath, configId);
        return combinePaths(configFolderPath, serviceId);
    }

    /**
     * Combine parentPath with childPath
     *
     * @param parentPath
     * @param childPath
     * @return the combined path
     * @throws IllegalArgumentException
     *             if parentPath or childPath is null or empty
     */
    public static String combinePaths(String parentPath, String childPath) {
        if (StringUtil.nil(parentPath)) {
            throw new IllegalArgumentException("parentPath");
        }

        if (StringUtil.nil(childPath)) {
            throw new IllegalArgumentException("childPath");
        }

        File parentFile = new File(parentPath);
        // The child is resolved under the parent, e.g. "/x/analytics" and "cfg" give
        // "/x/analytics/cfg".
        File childFile = new File(parentFile, childPath);

        return childFile.getPath();
    }

    /**
     * Read a file from local disk
     *
     * @param filePath
     * @return content of the file, null if the file not existing
     * @throws IllegalArgumentException
     *             if filePath is null or empty
     */
    public static String readFile(String filePath) {
        if (StringUtil.nil(filePath)) {
            throw new IllegalArgumentException("filePath");
        }

        String content = null;

        try {
            content = FileUtil.readCharacterFile(filePath);
        } catch (FileNotFoundException ex) {
            fLog.warn("File not found {}", filePath, ex);
        } catch (IOException ex) {
            fLog.error("Failed to read the file {}", filePath, ex);
        }

        return content;
    }

    /**
     * Write content to a file
     *
     * @param filePath
     * @param content
     * @throws IOException
     * @throws IllegalArgumentException
     *             if filePath is null or empty
     */
    public static void writeFile(String filePath, String content)
            throws IOException {
        if (StringUtil.nil(filePath)) {
            throw new IllegalArgumentException("filePath");
        }

        FileUtil.writeCharacterFile(filePath, content);
    }

    /**
     * Write content to a file for a service Ensure the necessary folders are
     * created
     *
     * @param configId
     * @param serviceId
     * @param filePath
     * @param content
     * @throws IOException
     * @throws IllegalArgumentException
     *             if configId or serviceId or filePath is null or empty
     */
    public static void writeFileForService(String configId, String serviceId,
                                           String filePath, String content) throws IOException {
        if (StringUtil.nil(serviceId)) {
            throw new IllegalArgumentException("serviceId");
        }

        if (StringUtil.nil(configId)) {
            throw new IllegalArgumentException("configId");
        }

        if (StringUtil.nil(filePath)) {
            throw new IllegalArgumentException("filePath");
        }

        // The folders must exist before writing, or the file cannot be created under a fresh
        // service folder.
        RCAFileUtil.createFolders(configId, serviceId);
        RCAFileUtil.writeFile(filePath, content);
    }

    /**
     * Create service folder and its parent directories if necessary
     * <p/>
     * folder path is of form ../analytics/configId/serviceId
     *
     * @param configId
     * @param serviceId
     * @throws IllegalArgumentException
     *             if configId or serviceId is null or empty
     */
    public static void createFolders(String configId, String serviceId) {
        if (StringUtil.nil(serviceId)) {
            throw new IllegalArgumentException("serviceId");
        }

        if (StringUtil.nil(configId)) {
            throw new IllegalArgumentException("configId");
        }

        // Each level is created in order, parent before child, because each create call makes one
        // directory.
        FileUtil.createDirectoryIfNotExists(fAnalyticsFolderPath);
        String configFolderPath = combinePaths(fAnalyticsFolderPath, configId);
        String serviceFolderPath = combinePaths(configFolderPath, serviceId);
        String observationFolderPath = combinePaths(serviceFolderPath, OBSERVATION_FOLDER_NAME);

        FileUtil.createDirectoryIfNotExists(configFolderPath);
        FileUtil.createDirectoryIfNotExists(serviceFolderPath);
        FileUtil.createDirectoryIfNotExists(observationFolderPath);
    }

    public static boolean deleteFile(String filePath) {
        if (StringUtil.nil(filePath)) {
            fLog.warn("Empty filePath for deleting file");
            return false;
        }
        // Used for both single files and whole folders; cleanupService passes the service folder.
        return deleteDir(new File(filePath));
    }

    public static boolean deleteDir(File file) {
        if (!file.exists()) {
            fLog.debug("Files does not exist: {}", file.getAbsolutePath());
            // A missing target counts as deleted, so repeated deletes return true.
            return true;
        }
        try {
            if (FileUtil.deleteDir(file))
                return true;
            fLog.error("Deletion not permitted: {}", file.getAbsolutePath());
            return false;
        } catch (SecurityException e) {
            fLog.error("SecurityException attempting to delete: {}", file);
            return false;
        }

    }

    public static void cleanupService(String configId, String serviceId) {
        deleteFile(getServiceFolderPath(configId, serviceId));
    }

    private static File getHomeDir() {
        // MID_RUN_DIR sets the base directory; when it is unset or empty, the current directory is
        // used.
        String home = System.getProperty("MID_RUN_DIR");
        File proto = new File(StringUtil.nil(home) ? DOT : home);
        return new File(getPath(proto));
    }
    /**
     * Creates the work folder if needed
     * 
     * @return location of the analytics folder under the work folder
     */
    public static String getAnalyticsWorkFolderPath() {
        File wd = new File(getHomeDir(), WORK_DIR);
        // Only the work folder is created here; the analytics folder beneath it is left to
        // createFolders.
        if ( !wd.exists() )
            wd.mkdir();
        return new File(wd, ANALYTICS_FOLDER_NAME).getAbsolutePath();
    }
   
   public static String getPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute, non-canonical path when canonical resolution fails, so a
            // path is always returned.
            return file.getAbsolutePath();
        }
    }
    
    public static String getAnalyticsFolderPath() {
        return fAnalyticsFolderPath;
    }
}
