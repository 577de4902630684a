// Stand-in for Cytoscape's org.cytoscape.model.CyTable: only the members this app calls.
package org.cytoscape.model;

import java.util.Collection;

public interface CyTable {
    CyColumn getColumn(String columnName);

    Collection<CyColumn> getColumns();

    <T> void createColumn(String columnName, Class<? extends T> type, boolean isImmutable);
}
