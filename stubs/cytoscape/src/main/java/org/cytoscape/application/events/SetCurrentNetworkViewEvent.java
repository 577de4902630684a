// Stand-in for Cytoscape's org.cytoscape.application.events.SetCurrentNetworkViewEvent: only the members this app calls.
package org.cytoscape.application.events;

import org.cytoscape.application.CyApplicationManager;
import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.view.model.CyNetworkView;

/** Fired when the current network view changes; the new view may be null. */
public final class SetCurrentNetworkViewEvent extends AbstractCyEvent<CyApplicationManager> {
    private final CyNetworkView view;

    public SetCurrentNetworkViewEvent(CyApplicationManager source, CyNetworkView view) {
        super(source, SetCurrentNetworkViewListener.class);
        this.view = view;
    }

    public CyNetworkView getNetworkView() {
        return view;
    }
}
