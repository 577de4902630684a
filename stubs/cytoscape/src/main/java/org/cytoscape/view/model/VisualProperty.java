// Stand-in for Cytoscape's org.cytoscape.view.model.VisualProperty: only the members this app calls.
package org.cytoscape.view.model;

public interface VisualProperty<T> {
    /** The value a view shows when this property was never set on it. */
    T getDefault();

    String getIdString();
}
