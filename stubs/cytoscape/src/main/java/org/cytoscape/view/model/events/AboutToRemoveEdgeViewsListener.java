// Stand-in for Cytoscape's org.cytoscape.view.model.events.AboutToRemoveEdgeViewsListener: only the members this app calls.
package org.cytoscape.view.model.events;

public interface AboutToRemoveEdgeViewsListener {
    void handleEvent(AboutToRemoveEdgeViewsEvent e);
}
