// Stand-in for Cytoscape's org.cytoscape.view.vizmap.events.VisualStyleChangedEvent: only the members this app calls.
package org.cytoscape.view.vizmap.events;

import org.cytoscape.event.AbstractCyEvent;
import org.cytoscape.view.vizmap.VisualStyle;

/** Fired when the defaults or mappings of the source style change. */
public final class VisualStyleChangedEvent extends AbstractCyEvent<VisualStyle> {
    public VisualStyleChangedEvent(VisualStyle source) {
        super(source, VisualStyleChangedListener.class);
    }
}
