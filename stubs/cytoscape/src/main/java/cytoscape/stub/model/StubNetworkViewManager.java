// Stand-in for Cytoscape's view manager implementation: the set of network views that exist.
package cytoscape.stub.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cytoscape.model.CyNetwork;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.CyNetworkViewManager;

/** After destroyNetworkView the host fires NetworkViewDestroyedEvent with this manager as source. */
public final class StubNetworkViewManager implements CyNetworkViewManager {
    private final List<CyNetworkView> views = new CopyOnWriteArrayList<>();

    public void addNetworkView(CyNetworkView view) {
        views.add(view);
    }

    public void destroyNetworkView(CyNetworkView view) {
        views.remove(view);
    }

    public Collection<CyNetworkView> getNetworkViews() {
        return new ArrayList<>(views);
    }

    @Override
    public boolean viewExists(CyNetwork network) {
        for (CyNetworkView view : views)
            if (view.getModel() == network) return true;
        return false;
    }
}
