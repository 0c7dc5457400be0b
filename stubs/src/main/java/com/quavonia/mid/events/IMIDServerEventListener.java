// Stand-in for the probe host's event listener interface.
package com.quavonia.mid.events;

public interface IMIDServerEventListener {
    void onMIDServerEvent(AMIDServerEvent event);
}
