// Stand-in for the probe host's shutdown event.
package com.quavonia.mid.events;

public class MIDServerShutdownEvent extends AMIDServerEvent {
}
