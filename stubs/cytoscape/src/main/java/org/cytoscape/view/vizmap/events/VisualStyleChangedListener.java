// Stand-in for Cytoscape's org.cytoscape.view.vizmap.events.VisualStyleChangedListener: only the members this app calls.
package org.cytoscape.view.vizmap.events;

public interface VisualStyleChangedListener {
    void handleEvent(VisualStyleChangedEvent e);
}
