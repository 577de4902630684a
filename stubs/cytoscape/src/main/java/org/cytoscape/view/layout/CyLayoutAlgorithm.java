// Stand-in for Cytoscape's org.cytoscape.view.layout.CyLayoutAlgorithm: only the members this app calls.
package org.cytoscape.view.layout;

import java.util.Set;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

public interface CyLayoutAlgorithm {
    /** An empty or null nodesToLayOut means every node; layoutAttribute may be null. */
    TaskIterator createTaskIterator(CyNetworkView networkView, Object layoutContext, Set<View<CyNode>> nodesToLayOut, String layoutAttribute);

    boolean isReady(CyNetworkView networkView, Object layoutContext, Set<View<CyNode>> nodesToLayOut, String layoutAttribute);

    Object createLayoutContext();

    Object getDefaultLayoutContext();

    Set<Class<?>> getSupportedNodeAttributeTypes();

    Set<Class<?>> getSupportedEdgeAttributeTypes();

    boolean getSupportsSelectedOnly();

    String getName();

    /** The name shown to the user. */
    String toString();
}
