package com.quavonia.analytics.dal;

import com.glide.communications.IGlideRecordFactory;
import com.glide.communications.RemoteGlideRecordFactory;
import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.snc.sa.analytics.common.model.AnalyticsException;

/**
 * The Analytics Server Context represents an active session between the API client application and a
 * remote ServiceNow instance. The Analytics Server Context holds the authentication credentials
 * used to execute API integration calls.
 * 
 */
public class AnalyticsServerContext {

    static private AnalyticsLog fLog = AnalyticsLog.getLogger(AnalyticsServerContext.class);

    private String fURL;
    private String fUserName;
    private String fUserPassword;

    /**
     * Created lazily by getRemoteGlideRecordFactory() once URL, user name and password are all
     * set, or injected through setRemoteGlideRecordFactory(). Once non-null it is reused, so later
     * credential changes do not affect it until it is replaced.
     */
    private IGlideRecordFactory fRecordFactory;

    // Singleton: the only instance is obtained through getInstance()
    private AnalyticsServerContext() {
    }

    /**
     * The holder class is loaded on the first getInstance() call, so the instance is built lazily
     * and the JVM class-init guarantee makes that creation happen once.
     */
    private static class AnalyticsServerContextHolder {
        private final static AnalyticsServerContext INSTANCE = new AnalyticsServerContext();
    }

    public static AnalyticsServerContext getInstance() {
        return AnalyticsServerContextHolder.INSTANCE;
    }

    public String getURL() {
        return fURL;
    }

    /**
     * Sets the URL of the desired ServiceNow instance.
     * 
     * @param instanceURL The URL to the ServiceNow instance.
     */
    public void setURL(String instanceURL) {
        fURL = instanceURL;
    }

    public String getUserName() {
        return fUserName;
    }

    /**
     * Sets the user name used for authentication.
     * 
     * @param instanceUserName The authentication user name.
     */
    public void setUserName(String instanceUserName) {
        fUserName = instanceUserName;
    }

    public String getPassword() {
        return fUserPassword;
    }

    /**
     * Sets the password used for authentication.
     * 
     * @param instanceUserPassword The authentication user password.
     */
    public void setUserPassword(String instanceUserPassword) {
        fUserPassword = instanceUserPassword;
    }

    /**
     * Gets the instance of IGlideRecordFactory, creating it on first use.
     * 
     * @return The record factory, or null if the URL, user name or password is missing.
     */
    public IGlideRecordFactory getRemoteGlideRecordFactory() {

        // Only the first successful call builds a factory; while any credential is missing every
        // call logs and returns null without caching anything.
        if (fRecordFactory == null) {
            // Check if URL, UserName, Password is correct.
            if (StringUtil.nil(fURL)) {
                fLog.error("Failed to create a RemoteGlideRecordFactory - fURL should not be null or empty");
                return null;
            }
            if (StringUtil.nil(fUserName)) {
                fLog.error("Failed to create a RemoteGlideRecordFactory - fUserName should not be null or empty");
                return null;
            }
            if (StringUtil.nil(fUserPassword)) {
                fLog.error("Failed to create a RemoteGlideRecordFactory - fUserPassword should not be null or empty");
                return null;
            }

            // Credentials are read once here; changing them afterwards has no effect on this
            // cached factory.
            fRecordFactory = new RemoteGlideRecordFactory(fURL, fUserName, fUserPassword);
            // A constructor result is never null, so this branch only guards against a failure
            // that cannot occur here.
            if (fRecordFactory == null) {
                fLog.error("Failed to create a RemoteGlideRecordFactory");
            }
        }

        return fRecordFactory;
    }

    /**
     * Sets the glide record factory.
     * 
     * @param recordFactory The glide record factory.
     */
    public void setRemoteGlideRecordFactory(IGlideRecordFactory recordFactory) {
        fRecordFactory = recordFactory;
    }

    /**
     * Gets the iGlideRecord.
     * 
     * @param tableName The table name.
     * @return The glide record.
     * @exception AnalyticsException If no record factory could be created.
     */
    IGlideRecord getGlideRecord(String tableName) {
        // Goes through getRemoteGlideRecordFactory() so a factory injected earlier with
        // setRemoteGlideRecordFactory() is used as is and never rebuilt.
        if (fRecordFactory == null)
        {
            getRemoteGlideRecordFactory();
           
            if (fRecordFactory == null)
            {
                String msg = "Failed to create an IGlideRecord object from RemoteGlideRecordFactory";
                fLog.error(msg);
                throw new AnalyticsException(msg);
            }

        }
        return fRecordFactory.newGlideRecord(tableName);
    }

    /**
     * Method to write to instance. It writes the payload to the sa_rca_output table.
     * 
     * @param configId The config Id.
     * @param serviceId The service Id.
     * @param version The version number of payloads.
     * @param payload The payloads.
     * @param payloadType The payload type.
     * @return true if the record was inserted.
     * @exception IllegalArgumentException If any parameter is null or empty.
     * @exception AnalyticsException If we failed to insert record into service now table.
     */
    public boolean writeToInstance(String configId, String serviceId, int version, String payload, String payloadType) {
        // All string arguments are checked before any remote record is created, so a bad argument
        // never reaches the instance; version is not checked and zero or negative values pass
        // through.
        if (StringUtil.nil(configId)) {
            throw new IllegalArgumentException("configId");
        }

        if (StringUtil.nil(serviceId)) {
            throw new IllegalArgumentException("serviceId");
        }

        if (StringUtil.nil(payload)) {
            throw new IllegalArgumentException("payload");
        }

        if (StringUtil.nil(payloadType)) {
            throw new IllegalArgumentException("payloadType");
        }

        // Throws an AnalyticsException when credentials are missing.
        IGlideRecord gr = getGlideRecord("sa_rca_output");

        // Make sure that the table is initialized
        gr.initialize();

        // set the field values
        gr.setValue("config_id", configId);
        gr.setValue("service_id", serviceId);
        gr.setValue("version", version);
        gr.setValue("payload", payload);
        gr.setValue("payload_type", payloadType);

        // insert A record.
        String sysId = gr.insert();
        // A null or empty sys id from insert() is treated as failure; the method either returns
        // true or throws, never false.
        if (StringUtil.nil(sysId)) {
            String msg = String.format("Failed to insert payload to %s table with configId %s, serviceId: %s, payload type: %s", "sa_rca_output",
                    configId, serviceId, payloadType);
            fLog.error(msg);
            throw new AnalyticsException(msg);
        }
        return true;
    }
}
