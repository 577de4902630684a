// Stand-in for Cytoscape's org.cytoscape.model.CyIdentifiable: only the members this app calls.
package org.cytoscape.model;

public interface CyIdentifiable {
    String SUID = "SUID";

    Long getSUID();
}
