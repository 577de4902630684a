// Stand-in for Cytoscape's org.cytoscape.model.CyNetwork: only the members this app calls.
package org.cytoscape.model;

import java.util.List;

public interface CyNetwork extends CyIdentifiable {
    String NAME = "name";
    String DEFAULT_ATTRS = "USER";
    String HIDDEN_ATTRS = "HIDDEN";

    List<CyNode> getNodeList();

    List<CyEdge> getEdgeList();

    Iterable<CyEdge> getAdjacentEdgeIterable(CyNode node, CyEdge.Type edgeType);

    CyRow getRow(CyIdentifiable entry);

    CyRow getRow(CyIdentifiable entry, String tableName);

    CyTable getDefaultNodeTable();

    CyTable getDefaultEdgeTable();
}
