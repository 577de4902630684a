// Stand-in for Cytoscape's org.cytoscape.view.vizmap.events.VisualStyleSetEvent: only the members this app calls.
package org.cytoscape.view.vizmap.events;

import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.vizmap.VisualMappingManager;
import org.cytoscape.view.vizmap.VisualStyle;

/** Fired when a style is set to a network view. */
public final class VisualStyleSetEvent extends AbstractCyEvent<VisualMappingManager> {
    private final VisualStyle style;
    private final CyNetworkView view;

    public VisualStyleSetEvent(VisualMappingManager source, VisualStyle style, CyNetworkView view) {
        super(source, VisualStyleSetListener.class);
        this.style = style;
        this.view = view;
    }

    public VisualStyle getVisualStyle() {
        return style;
    }

    public CyNetworkView getNetworkView() {
        return view;
    }
}
