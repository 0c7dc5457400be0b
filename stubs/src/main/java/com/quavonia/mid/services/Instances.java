// Stand-in for the probe host's instance registry: the primary instance comes from the system
// properties mid.instance.url, mid.instance.username and mid.instance.password.
package com.quavonia.mid.services;

import com.quavonia.mid.Instance;

public class Instances {
    private static final Instances INSTANCE = new Instances();

    public static Instances get() {
        return INSTANCE;
    }

    public Instance getPrimaryInstance() {
        return new Instance(System.getProperty("mid.instance.url"), System.getProperty("mid.instance.username"),
                System.getProperty("mid.instance.password"));
    }
}
