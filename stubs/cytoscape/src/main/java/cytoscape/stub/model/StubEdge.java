// Stand-in for Cytoscape's edge implementation: a CyEdge from a source node to a target node.
package cytoscape.stub.model;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;

public final class StubEdge implements CyEdge {
    private final Long suid = StubNetwork.nextSUID();
    private final CyNode source;
    private final CyNode target;
    private final boolean directed;

    StubEdge(CyNode source, CyNode target, boolean directed) {
        this.source = source;
        this.target = target;
        this.directed = directed;
    }

    @Override
    public Long getSUID() {
        return suid;
    }

    @Override
    public CyNode getSource() {
        return source;
    }

    @Override
    public CyNode getTarget() {
        return target;
    }

    @Override
    public boolean isDirected() {
        return directed;
    }

    @Override
    public String toString() {
        return "edge " + suid + " (" + source.getSUID() + (directed ? " -> " : " - ") + target.getSUID() + ")";
    }
}
