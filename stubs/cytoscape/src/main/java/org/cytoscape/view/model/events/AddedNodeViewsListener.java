// Stand-in for Cytoscape's org.cytoscape.view.model.events.AddedNodeViewsListener: only the members this app calls.
package org.cytoscape.view.model.events;

public interface AddedNodeViewsListener {
    void handleEvent(AddedNodeViewsEvent e);
}
