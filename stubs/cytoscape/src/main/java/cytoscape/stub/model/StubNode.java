// Stand-in for Cytoscape's node implementation: a CyNode known by its SUID.
package cytoscape.stub.model;

import org.cytoscape.model.CyNode;

public final class StubNode implements CyNode {
    private final Long suid = StubNetwork.nextSUID();

    @Override
    public Long getSUID() {
        return suid;
    }

    @Override
    public String toString() {
        return "node " + suid;
    }
}
