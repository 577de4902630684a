// Stand-in for Cytoscape's org.cytoscape.view.presentation.property.BasicVisualLexicon: only the members this app calls.
package org.cytoscape.view.presentation.property;

import org.cytoscape.view.model.VisualProperty;

public class BasicVisualLexicon {
    public static final VisualProperty<Double> NODE_X_LOCATION = property(0.0, "NODE_X_LOCATION");
    public static final VisualProperty<Double> NODE_Y_LOCATION = property(0.0, "NODE_Y_LOCATION");
    public static final VisualProperty<Double> NODE_WIDTH = property(60.0, "NODE_WIDTH");
    public static final VisualProperty<Double> NODE_HEIGHT = property(40.0, "NODE_HEIGHT");
    public static final VisualProperty<Boolean> NODE_SELECTED = property(false, "NODE_SELECTED");
    public static final VisualProperty<Boolean> NODE_VISIBLE = property(true, "NODE_VISIBLE");
    public static final VisualProperty<Boolean> EDGE_VISIBLE = property(true, "EDGE_VISIBLE");

    /**
     * Unlike Cytoscape's visual properties, these keep only a default and an id, with no range,
     * display name or target type.
     */
    private static <T> VisualProperty<T> property(final T defaultValue, final String id) {
        return new VisualProperty<T>() {
            public T getDefault() { return defaultValue; }
            public String getIdString() { return id; }
            public String toString() { return id; }
        };
    }
}
