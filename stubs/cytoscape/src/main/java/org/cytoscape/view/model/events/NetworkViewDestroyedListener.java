// Stand-in for Cytoscape's org.cytoscape.view.model.events.NetworkViewDestroyedListener: only the members this app calls.
package org.cytoscape.view.model.events;

public interface NetworkViewDestroyedListener {
    void handleEvent(NetworkViewDestroyedEvent e);
}
