// Stand-in for Cytoscape's org.cytoscape.view.model.events.NetworkViewDestroyedEvent: only the members this app calls.
package org.cytoscape.view.model.events;

import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.view.model.CyNetworkViewManager;

/** Fired by the view manager after a view was removed from it. */
public final class NetworkViewDestroyedEvent extends AbstractCyEvent<CyNetworkViewManager> {
    public NetworkViewDestroyedEvent(CyNetworkViewManager source) {
        super(source, NetworkViewDestroyedListener.class);
    }
}
