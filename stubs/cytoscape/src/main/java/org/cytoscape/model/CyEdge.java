// Stand-in for Cytoscape's org.cytoscape.model.CyEdge: only the members this app calls.
package org.cytoscape.model;

public interface CyEdge extends CyIdentifiable {
    enum Type { INCOMING, OUTGOING, DIRECTED, UNDIRECTED, ANY }

    CyNode getSource();

    CyNode getTarget();

    boolean isDirected();
}
