// Stand-in for Cytoscape's org.cytoscape.model.CyNode: only the members this app calls.
package org.cytoscape.model;

public interface CyNode extends CyIdentifiable {
}
