// Stand-in for Cytoscape's org.cytoscape.view.vizmap.VisualStyle: only the members this app calls (none; it is compared by identity).
package org.cytoscape.view.vizmap;

public interface VisualStyle {
}
