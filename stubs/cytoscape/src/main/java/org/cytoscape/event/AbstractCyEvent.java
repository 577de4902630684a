// Stand-in for Cytoscape's org.cytoscape.event.AbstractCyEvent: only the members this app calls.
package org.cytoscape.event;

public abstract class AbstractCyEvent<T> {
    private final T source;
    private final Class<?> listenerClass;

    public AbstractCyEvent(T source, Class<?> listenerClass) {
        this.source = source;
        this.listenerClass = listenerClass;
    }

    public final T getSource() {
        return source;
    }

    /** The listener interface whose handleEvent receives this event. */
    public Class<?> getListenerClass() {
        return listenerClass;
    }
}
