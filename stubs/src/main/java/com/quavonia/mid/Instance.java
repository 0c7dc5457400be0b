// Stand-in for the probe host's instance description: URL and credentials of a remote instance.
package com.quavonia.mid;

public class Instance {
    private final String fURL;
    private final String fUserName;
    private final String fUserPassword;

    public Instance(String url, String userName, String userPassword) {
        fURL = url;
        fUserName = userName;
        fUserPassword = userPassword;
    }

    public String getURL() {
        return fURL;
    }

    public String getUserName() {
        return fUserName;
    }

    public String getUserPassword() {
        return fUserPassword;
    }
}
