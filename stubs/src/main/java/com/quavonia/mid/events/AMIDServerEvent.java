// Stand-in for the probe host's base event class.
package com.quavonia.mid.events;

public abstract class AMIDServerEvent {
}
