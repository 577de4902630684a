// Stand-in for Cytoscape's view implementation: a View holding the visual properties set on it.
package cytoscape.stub.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.VisualProperty;

public class StubView<S extends CyIdentifiable> implements View<S> {
    private final S model;
    private final Map<VisualProperty<?>, Object> values = new ConcurrentHashMap<>();
    private final Map<VisualProperty<?>, Object> locks = new ConcurrentHashMap<>();

    public StubView(S model) {
        this.model = model;
    }

    @Override
    public S getModel() {
        return model;
    }

    /** A null value unsets the property. */
    @Override
    public <T, V extends T> void setVisualProperty(VisualProperty<? extends T> vp, V value) {
        // Unlike Cytoscape's views, setting a value here fires no ViewChangedEvent.
        put(values, vp, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getVisualProperty(VisualProperty<T> vp) {
        Object value = locks.containsKey(vp) ? locks.get(vp) : values.get(vp);
        return value != null ? (T) value : vp.getDefault();
    }

    @Override
    public <T, V extends T> void setLockedValue(VisualProperty<? extends T> vp, V value) {
        put(locks, vp, value);
    }

    @Override
    public void clearValueLock(VisualProperty<?> vp) {
        locks.remove(vp);
    }

    @Override
    public boolean isValueLocked(VisualProperty<?> vp) {
        return locks.containsKey(vp);
    }

    private static void put(Map<VisualProperty<?>, Object> map, VisualProperty<?> vp, Object value) {
        if (value == null) map.remove(vp);
        else map.put(vp, value);
    }
}
