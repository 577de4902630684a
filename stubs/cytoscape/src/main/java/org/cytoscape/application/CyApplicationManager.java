// Stand-in for Cytoscape's org.cytoscape.application.CyApplicationManager: only the members this app calls.
package org.cytoscape.application;

import org.cytoscape.view.model.CyNetworkView;

public interface CyApplicationManager {
    /** Null when no view is current. */
    CyNetworkView getCurrentNetworkView();
}
