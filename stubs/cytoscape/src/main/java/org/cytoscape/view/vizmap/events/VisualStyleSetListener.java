// Stand-in for Cytoscape's org.cytoscape.view.vizmap.events.VisualStyleSetListener: only the members this app calls.
package org.cytoscape.view.vizmap.events;

public interface VisualStyleSetListener {
    void handleEvent(VisualStyleSetEvent e);
}
