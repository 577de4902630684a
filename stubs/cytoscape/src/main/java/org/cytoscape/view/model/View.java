// Stand-in for Cytoscape's org.cytoscape.view.model.View: only the members this app calls.
package org.cytoscape.view.model;

import org.cytoscape.model.CyIdentifiable;

public interface View<S extends CyIdentifiable> {
    S getModel();

    <T, V extends T> void setVisualProperty(VisualProperty<? extends T> vp, V value);

    /** A locked value wins over a set one, which wins over the property's default. */
    <T> T getVisualProperty(VisualProperty<T> vp);

    <T, V extends T> void setLockedValue(VisualProperty<? extends T> vp, V value);

    void clearValueLock(VisualProperty<?> vp);

    boolean isValueLocked(VisualProperty<?> vp);
}
