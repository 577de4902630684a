// Stand-in for Cytoscape's org.cytoscape.model.CyColumn: only the members this app calls.
package org.cytoscape.model;

public interface CyColumn {
    String getName();

    Class<?> getType();
}
