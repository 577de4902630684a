// Stand-in for Cytoscape's network implementation: nodes, edges, and the network, node and edge tables.
package cytoscape.stub.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNetwork;
import org.cytoscape.model.CyNode;

/**
 * Each kind of entry (network, node, edge) has its tables by name: DEFAULT_ATTRS holds a String
 * NAME column besides SUID; any other name, such as HIDDEN_ATTRS, is made on first use.
 */
public final class StubNetwork implements CyNetwork {
    private static final AtomicLong lastSUID = new AtomicLong();

    static long nextSUID() {
        return lastSUID.incrementAndGet();
    }

    private final Long suid = nextSUID();
    private final List<CyNode> nodes = new CopyOnWriteArrayList<>();
    private final List<CyEdge> edges = new CopyOnWriteArrayList<>();
    private final Map<String, StubTable> tables = new HashMap<>();

    public StubNetwork(String name) {
        getRow(this).set(NAME, name);
    }

    /**
     * Unlike Cytoscape, which fires AddedNodesEvent and AddedEdgesEvent, adding a node or an edge
     * here fires no event.
     */
    public StubNode addNode() {
        StubNode node = new StubNode();
        nodes.add(node);
        getRow(node);
        return node;
    }

    /** Both ends must be nodes of this network. */
    public StubEdge addEdge(CyNode source, CyNode target, boolean isDirected) {
        if (!nodes.contains(source) || !nodes.contains(target))
            throw new IllegalArgumentException("an end of the edge is not in the network");
        StubEdge edge = new StubEdge(source, target, isDirected);
        edges.add(edge);
        getRow(edge);
        return edge;
    }

    @Override
    public Long getSUID() {
        return suid;
    }

    @Override
    public List<CyNode> getNodeList() {
        return new ArrayList<>(nodes);
    }

    @Override
    public List<CyEdge> getEdgeList() {
        return new ArrayList<>(edges);
    }

    /** A self-loop is listed once. INCOMING and OUTGOING take directed edges only. */
    @Override
    public Iterable<CyEdge> getAdjacentEdgeIterable(CyNode node, CyEdge.Type edgeType) {
        List<CyEdge> adjacent = new ArrayList<>();
        for (CyEdge e : edges) {
            boolean in = e.getTarget() == node, out = e.getSource() == node;
            if (!in && !out) continue;
            switch (edgeType) {
                case ANY: adjacent.add(e); break;
                case UNDIRECTED: if (!e.isDirected()) adjacent.add(e); break;
                case DIRECTED: if (e.isDirected()) adjacent.add(e); break;
                case INCOMING: if (e.isDirected() && in) adjacent.add(e); break;
                case OUTGOING: if (e.isDirected() && out) adjacent.add(e); break;
            }
        }
        return adjacent;
    }

    @Override
    public StubRow getRow(CyIdentifiable entry) {
        return getRow(entry, DEFAULT_ATTRS);
    }

    @Override
    public StubRow getRow(CyIdentifiable entry, String tableName) {
        String kind = entry instanceof CyNode ? "node" : entry instanceof CyEdge ? "edge" : "network";
        return table(kind, tableName).getRow(entry.getSUID());
    }

    public StubTable getDefaultNetworkTable() {
        return table("network", DEFAULT_ATTRS);
    }

    @Override
    public StubTable getDefaultNodeTable() {
        return table("node", DEFAULT_ATTRS);
    }

    @Override
    public StubTable getDefaultEdgeTable() {
        return table("edge", DEFAULT_ATTRS);
    }

    /**
     * Unlike Cytoscape, whose default node and edge tables also hold a Boolean selected column, a
     * default table here has only SUID and name.
     */
    private synchronized StubTable table(String kind, String tableName) {
        return tables.computeIfAbsent(kind + "." + tableName, key -> {
            StubTable table = new StubTable();
            if (DEFAULT_ATTRS.equals(tableName))
                table.createColumn(NAME, String.class, false);
            return table;
        });
    }

    @Override
    public String toString() {
        return getRow(this).get(NAME, String.class);
    }
}
