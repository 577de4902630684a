// Stand-in for Cytoscape's org.cytoscape.view.model.events.AddedEdgeViewsListener: only the members this app calls.
package org.cytoscape.view.model.events;

public interface AddedEdgeViewsListener {
    void handleEvent(AddedEdgeViewsEvent e);
}
