// Stand-in for the probe host's event service: listeners register here and the host fires events.
package com.quavonia.mid.services;

import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Events {
    private static final List<IMIDServerEventListener> fListeners = new CopyOnWriteArrayList<>();

    public static void registerListener(IMIDServerEventListener listener) {
        fListeners.add(listener);
    }

    public static void fire(AMIDServerEvent event) {
        for (IMIDServerEventListener listener : fListeners) {
            listener.onMIDServerEvent(event);
        }
    }
}
