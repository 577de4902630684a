// Stand-in for Cytoscape's org.cytoscape.view.layout.LayoutEdit: only the members this app calls.
package org.cytoscape.view.layout;

import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_X_LOCATION;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_Y_LOCATION;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.undo.AbstractCyEdit;

/** Keeps the node positions of a view as they are when it is made; undo and redo swap them with the current ones. */
public final class LayoutEdit extends AbstractCyEdit {
    private final CyNetworkView view;
    private Map<View<CyNode>, double[]> positions;

    public LayoutEdit(String name, CyNetworkView view) {
        super(name);
        this.view = view;
        positions = savePositions();
    }

    @Override
    public void undo() {
        saveAndRestore();
    }

    @Override
    public void redo() {
        saveAndRestore();
    }

    private void saveAndRestore() {
        Map<View<CyNode>, double[]> old = positions;
        positions = savePositions();
        for (Map.Entry<View<CyNode>, double[]> e : old.entrySet()) {
            e.getKey().setVisualProperty(NODE_X_LOCATION, e.getValue()[0]);
            e.getKey().setVisualProperty(NODE_Y_LOCATION, e.getValue()[1]);
        }
        view.updateView();
    }

    private Map<View<CyNode>, double[]> savePositions() {
        Map<View<CyNode>, double[]> saved = new LinkedHashMap<>();
        for (View<CyNode> nv : view.getNodeViews())
            saved.put(nv, new double[] {nv.getVisualProperty(NODE_X_LOCATION), nv.getVisualProperty(NODE_Y_LOCATION)});
        return saved;
    }
}
