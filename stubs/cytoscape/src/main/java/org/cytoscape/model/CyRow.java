// Stand-in for Cytoscape's org.cytoscape.model.CyRow: only the members this app calls.
package org.cytoscape.model;

public interface CyRow {
    <T> T get(String columnName, Class<? extends T> type);

    <T> void set(String columnName, T value);

    boolean isSet(String columnName);

    CyTable getTable();
}
