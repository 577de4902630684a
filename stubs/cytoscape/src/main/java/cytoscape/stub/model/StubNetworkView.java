// Stand-in for Cytoscape's network view implementation: one View per node and per edge of a network.
package cytoscape.stub.model;

import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_HEIGHT;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_WIDTH;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_X_LOCATION;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_Y_LOCATION;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;

/**
 * Views are made for the network's nodes and edges as they are when this view is made. Nodes start
 * on a square grid, GRID_SPACING apart, with the default width and height set. updateView and
 * fitContent run the listeners added with addUpdateListener, e.g. a repaint.
 */
public final class StubNetworkView extends StubView<CyNetwork> implements CyNetworkView {
    public static final double GRID_SPACING = 100.0;

    private final Map<CyNode, View<CyNode>> nodeViews = new LinkedHashMap<>();
    private final Map<CyEdge, View<CyEdge>> edgeViews = new LinkedHashMap<>();
    private final List<Runnable> updateListeners = new CopyOnWriteArrayList<>();

    public StubNetworkView(CyNetwork network) {
        super(network);
        List<CyNode> nodes = network.getNodeList();
        int columns = (int) Math.ceil(Math.sqrt(nodes.size()));
        for (int i = 0; i < nodes.size(); i++) {
            View<CyNode> nv = new StubView<>(nodes.get(i));
            nv.setVisualProperty(NODE_X_LOCATION, (i % columns) * GRID_SPACING);
            nv.setVisualProperty(NODE_Y_LOCATION, (i / columns) * GRID_SPACING);
            nv.setVisualProperty(NODE_WIDTH, NODE_WIDTH.getDefault());
            nv.setVisualProperty(NODE_HEIGHT, NODE_HEIGHT.getDefault());
            nodeViews.put(nodes.get(i), nv);
        }
        for (CyEdge edge : network.getEdgeList())
            edgeViews.put(edge, new StubView<>(edge));
    }

    public void addUpdateListener(Runnable listener) {
        updateListeners.add(listener);
    }

    @Override
    public View<CyNode> getNodeView(CyNode node) {
        return nodeViews.get(node);
    }

    @Override
    public View<CyEdge> getEdgeView(CyEdge edge) {
        return edgeViews.get(edge);
    }

    @Override
    public Collection<View<CyNode>> getNodeViews() {
        return new ArrayList<>(nodeViews.values());
    }

    @Override
    public Collection<View<CyEdge>> getEdgeViews() {
        return new ArrayList<>(edgeViews.values());
    }

    @Override
    public void updateView() {
        for (Runnable listener : updateListeners)
            listener.run();
    }

    /** The drawing is expected to scale to all nodes, so this only asks for a redraw. */
    @Override
    public void fitContent() {
        updateView();
    }
}
