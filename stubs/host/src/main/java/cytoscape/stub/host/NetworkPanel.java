// Stands in for Cytoscape's host program: its network view renderer, a plain drawing of the current
// network view with node selection and dragging.
package cytoscape.stub.host;

import static org.cytoscape.view.presentation.property.BasicVisualLexicon.EDGE_VISIBLE;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_HEIGHT;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_SELECTED;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_VISIBLE;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_WIDTH;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_X_LOCATION;
import static org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_Y_LOCATION;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;

/**
 * Draws the visible nodes (NODE_X/Y_LOCATION as centres, NODE_WIDTH/HEIGHT) and edges, scaled to
 * fit, every 50 ms. A click on a node selects it and, without shift, clears the other nodes; a click
 * on empty space clears the selection; dragging a node moves it with the other selected nodes.
 */
public final class NetworkPanel extends JComponent {
    private static final int MARGIN = 20;
    private final Host host;
    private final Timer timer = new Timer(50, e -> repaint());
    /** Screen point = model point * scale + offset; kept while dragging. */
    private double scale = 1, offsetX, offsetY;
    private double lastX, lastY;
    private View<CyNode> pressed;
    private boolean dragging;

    NetworkPanel(Host host) {
        this.host = host;
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                CyNetworkView view = host.getCurrentNetworkView();
                if (view == null) return;
                pressed = nodeAt(view, e.getX(), e.getY());
                // A press on a selected node keeps the selection, so that it can be dragged as a whole.
                if (pressed == null || !pressed.getVisualProperty(NODE_SELECTED)) select(view, pressed, e.isShiftDown());
                dragging = false;
                lastX = toModelX(e.getX());
                lastY = toModelY(e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                CyNetworkView view = host.getCurrentNetworkView();
                if (pressed == null || view == null) return;
                dragging = true;
                double x = toModelX(e.getX()), y = toModelY(e.getY());
                for (View<CyNode> nv : view.getNodeViews())
                    if (nv.getVisualProperty(NODE_SELECTED)) {
                        nv.setVisualProperty(NODE_X_LOCATION, nv.getVisualProperty(NODE_X_LOCATION) + x - lastX);
                        nv.setVisualProperty(NODE_Y_LOCATION, nv.getVisualProperty(NODE_Y_LOCATION) + y - lastY);
                    }
                lastX = x;
                lastY = y;
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                CyNetworkView view = host.getCurrentNetworkView();
                if (!dragging && pressed != null && view != null) select(view, pressed, e.isShiftDown());
                pressed = null;
                dragging = false;
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        timer.start();
    }

    @Override
    public void removeNotify() {
        timer.stop();
        super.removeNotify();
    }

    /** Selects the node (none: null) and, without shift, clears the others. */
    private void select(CyNetworkView view, View<CyNode> node, boolean shift) {
        if (!shift)
            for (View<CyNode> nv : view.getNodeViews())
                nv.setVisualProperty(NODE_SELECTED, false);
        if (node != null) node.setVisualProperty(NODE_SELECTED, true);
        repaint();
    }

    private double toModelX(int x) {
        return (x - offsetX) / scale;
    }

    private double toModelY(int y) {
        return (y - offsetY) / scale;
    }

    private static List<View<CyNode>> visibleNodes(CyNetworkView view) {
        List<View<CyNode>> nodes = new ArrayList<>();
        for (View<CyNode> nv : view.getNodeViews())
            if (nv.getVisualProperty(NODE_VISIBLE)) nodes.add(nv);
        return nodes;
    }

    /** The topmost visible node whose ellipse holds the screen point, or null. */
    private View<CyNode> nodeAt(CyNetworkView view, int x, int y) {
        View<CyNode> hit = null;
        for (View<CyNode> nv : visibleNodes(view))
            if (ellipse(nv).contains(x, y)) hit = nv;
        return hit;
    }

    private Ellipse2D ellipse(View<CyNode> nv) {
        double w = nv.getVisualProperty(NODE_WIDTH) * scale, h = nv.getVisualProperty(NODE_HEIGHT) * scale;
        return new Ellipse2D.Double(nv.getVisualProperty(NODE_X_LOCATION) * scale + offsetX - w / 2,
                nv.getVisualProperty(NODE_Y_LOCATION) * scale + offsetY - h / 2, w, h);
    }

    /** Sets scale and offset so that every node fits the panel, centred. */
    private void fit(List<View<CyNode>> nodes) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (View<CyNode> nv : nodes) {
            double x = nv.getVisualProperty(NODE_X_LOCATION), y = nv.getVisualProperty(NODE_Y_LOCATION);
            double w = nv.getVisualProperty(NODE_WIDTH) / 2, h = nv.getVisualProperty(NODE_HEIGHT) / 2;
            minX = Math.min(minX, x - w);
            maxX = Math.max(maxX, x + w);
            minY = Math.min(minY, y - h);
            maxY = Math.max(maxY, y + h);
        }
        scale = Math.min((getWidth() - 2 * MARGIN) / Math.max(maxX - minX, 1), (getHeight() - 2 * MARGIN) / Math.max(maxY - minY, 1));
        offsetX = getWidth() / 2.0 - (minX + maxX) / 2 * scale;
        offsetY = getHeight() / 2.0 - (minY + maxY) / 2 * scale;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
        CyNetworkView view = host.getCurrentNetworkView();
        g.setColor(Color.GRAY);
        if (view == null) {
            g.drawString("No network view", MARGIN, MARGIN);
            return;
        }
        List<View<CyNode>> nodes = visibleNodes(view);
        if (nodes.isEmpty()) return;
        if (!dragging) fit(nodes);
        for (View<CyEdge> ev : view.getEdgeViews()) {
            View<CyNode> s = view.getNodeView(ev.getModel().getSource()), t = view.getNodeView(ev.getModel().getTarget());
            if (!ev.getVisualProperty(EDGE_VISIBLE) || !nodes.contains(s) || !nodes.contains(t)) continue;
            Ellipse2D a = ellipse(s), b = ellipse(t);
            g.draw(new Line2D.Double(a.getCenterX(), a.getCenterY(), b.getCenterX(), b.getCenterY()));
        }
        CyNetwork network = view.getModel();
        for (View<CyNode> nv : nodes) {
            Ellipse2D e = ellipse(nv);
            g.setColor(nv.getVisualProperty(NODE_SELECTED) ? Color.YELLOW : new Color(137, 208, 245));
            g.fill(e);
            g.setColor(Color.DARK_GRAY);
            g.draw(e);
            String name = network.getRow(nv.getModel()).get(CyNetwork.NAME, String.class);
            if (name != null)
                g.drawString(name, (float) (e.getCenterX() - g.getFontMetrics().stringWidth(name) / 2.0), (float) (e.getCenterY() + g.getFontMetrics().getAscent() / 2.0 - 1));
        }
    }
}
