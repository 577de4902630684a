// Stand-in for Cytoscape's org.cytoscape.event.AbstractCyPayloadEvent: only the members this app calls.
package org.cytoscape.event;

import java.util.Collection;

public abstract class AbstractCyPayloadEvent<T, P> extends AbstractCyEvent<T> {
    private final Collection<P> payload;

    public AbstractCyPayloadEvent(T source, Class<?> listenerClass, Collection<P> payload) {
        super(source, listenerClass);
        this.payload = payload;
    }

    public Collection<P> getPayloadCollection() {
        return payload;
    }
}
