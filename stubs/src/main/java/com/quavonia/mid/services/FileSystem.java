// Stand-in for the probe host's file system service: the home folder is MID_RUN_DIR and probe
// resources are looked up in the folder named by mid.probe.resources.
package com.quavonia.mid.services;

import java.io.File;

public class FileSystem {
    private static final FileSystem INSTANCE = new FileSystem();

    public static FileSystem get() {
        return INSTANCE;
    }

    public File getHomeDir() {
        return new File(System.getProperty("MID_RUN_DIR", "."));
    }

    public File getProbeResource(String name) {
        return new File(System.getProperty("mid.probe.resources", "."), name);
    }
}
