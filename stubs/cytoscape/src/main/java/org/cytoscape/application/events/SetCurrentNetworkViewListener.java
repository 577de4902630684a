// Stand-in for Cytoscape's org.cytoscape.application.events.SetCurrentNetworkViewListener: only the members this app calls.
package org.cytoscape.application.events;

public interface SetCurrentNetworkViewListener {
    void handleEvent(SetCurrentNetworkViewEvent e);
}
