/*
 * Checks how the PNL library's load state follows MID server shutdown events:
 * PNLProvider.getInstance loads it and PNLProxy.isLoaded reports it. A shutdown event unloads it,
 * and a shutdown fired while a query runs leaves it unloaded once the query returns. A load that
 * throws leaves it marked not loaded, so the next getInstance loads it.
 */
package com.quavonia.analytics.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.glide.communications.RemoteGlideRecordFactory;
import com.quavonia.analytics.dal.AnalyticsServerContext;
import com.quavonia.analytics.provider.PNLProvider;
import com.quavonia.analytics.provider.PNLProxy;
import com.quavonia.mid.events.MIDServerShutdownEvent;
import com.quavonia.mid.services.Events;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

public class ShutdownTest {

    /** A query on a model that is nowhere, so it fails and its retry looks in the output table. */
    private static void queryMissingModel() {
        // Service "none" at version 1 has no model anywhere and the query has no evidences. The
        // expected error is the probe's general message for failed queries.
        RCAQueryProbe probe = new RCAQueryProbe(new HashMap<>(Collections.singletonMap("RCAQueryMessage",
                "{\"rcaQueries\":[{\"configId\":\"cfg\",\"serviceId\":\"none\",\"version\":1,"
                        + "\"event\":{\"keyIndex\":0,\"conditionsIndex\":1},\"evidences\":[]}]}")));
        probe.probe();
        assertEquals("One or more queries failed to be executed", probe.getResults().get(0).getError());
    }

    @Test
    public void shutdownEventUnloadsThePnlLibrary() {
        PNLProvider.getInstance();
        assertTrue(PNLProxy.isLoaded());

        Events.fire(new MIDServerShutdownEvent());

        assertFalse(PNLProxy.isLoaded());
    }

    @Test
    public void shutdownDuringAQueryUnloadsAfterItAndOnlyOnce() {
        String url = System.getProperty("mid.instance.url");
        // Each record the query asks for fires a shutdown before a real record is returned, so the
        // event arrives while the query is running.
        AnalyticsServerContext.getInstance().setRemoteGlideRecordFactory(table -> {
            Events.fire(new MIDServerShutdownEvent());
            return new RemoteGlideRecordFactory(url, "u", "p").newGlideRecord(table);
        });
        queryMissingModel();
        assertFalse(PNLProxy.isLoaded());

        // With the factory cleared, the next query fires no event and the library is expected to
        // be loaded again.
        AnalyticsServerContext.getInstance().setRemoteGlideRecordFactory(null);
        queryMissingModel();
        assertTrue(PNLProxy.isLoaded());
    }

    @Test
    public void aFailedLoadCountsAsNotLoadedAndIsTriedAgain() {
        // Unloads first, so the next getInstance has to load.
        Events.fire(new MIDServerShutdownEvent());
        String resources = System.getProperty("mid.probe.resources");
        // asia_bnet.xml, which the load sets the library up with, is not there
        System.setProperty("mid.probe.resources", resources + "/none");
        try {
            PNLProvider.getInstance();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Cannot locate asia_bnet.xml file!", e.getMessage());
        } finally {
            // Restored in finally, so later tests load from the real folder.
            System.setProperty("mid.probe.resources", resources);
        }
        assertFalse(PNLProxy.isLoaded());

        // The failed attempt must not count as loaded; with the property restored, this call
        // loads.
        PNLProvider.getInstance();
        assertTrue(PNLProxy.isLoaded());
    }
}
