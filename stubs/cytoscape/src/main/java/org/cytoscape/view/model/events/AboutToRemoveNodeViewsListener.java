// Stand-in for Cytoscape's org.cytoscape.view.model.events.AboutToRemoveNodeViewsListener: only the members this app calls.
package org.cytoscape.view.model.events;

public interface AboutToRemoveNodeViewsListener {
    void handleEvent(AboutToRemoveNodeViewsEvent e);
}
