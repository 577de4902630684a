// Stand-in for Cytoscape's org.cytoscape.view.model.CyNetworkViewManager: only the members this app calls.
package org.cytoscape.view.model;

import org.cytoscape.model.CyNetwork;

public interface CyNetworkViewManager {
    boolean viewExists(CyNetwork network);
}
