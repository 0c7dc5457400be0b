package com.quavonia.analytics.events;

import com.quavonia.analytics.provider.PNLProvider;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MIDServerShutdownEvent;

/**
 * Listens for MID Server events and shuts down the shared PNL provider only on a shutdown event;
 * every other event type is ignored.
 */
public class AnalyticsShutdownHandler implements IMIDServerEventListener {
    @Override
    public void onMIDServerEvent(AMIDServerEvent event) {
        // Shut down the PNL provider when the MID Server shuts down
        if (event instanceof MIDServerShutdownEvent) {
            PNLProvider.getInstance().shutdown();
        }
    }
}
