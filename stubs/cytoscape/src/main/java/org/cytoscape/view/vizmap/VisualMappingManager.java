// Stand-in for Cytoscape's org.cytoscape.view.vizmap.VisualMappingManager: only the members this app calls.
package org.cytoscape.view.vizmap;

import org.cytoscape.view.model.CyNetworkView;

public interface VisualMappingManager {
    VisualStyle getVisualStyle(CyNetworkView networkView);
}
