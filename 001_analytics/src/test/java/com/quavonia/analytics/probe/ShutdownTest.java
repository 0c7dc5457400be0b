package com.quavonia.analytics.probe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavonia.analytics.provider.PNLProvider;
import com.quavonia.analytics.provider.PNLProxy;
import com.quavonia.mid.events.MIDServerShutdownEvent;
import com.quavonia.mid.services.Events;

import org.junit.Test;

public class ShutdownTest {

    @Test
    public void shutdownEventUnloadsThePnlLibrary() {
        PNLProvider.getInstance();
        assertTrue(PNLProxy.isLoaded());

        Events.fire(new MIDServerShutdownEvent());

        assertFalse(PNLProxy.isLoaded());
    }
}
