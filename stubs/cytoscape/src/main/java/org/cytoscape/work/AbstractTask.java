// Stand-in for Cytoscape's org.cytoscape.work.AbstractTask: only the members this app calls.
package org.cytoscape.work;

public abstract class AbstractTask implements Task {
    /** Set by cancel; run checks it to stop early. */
    protected volatile boolean cancelled = false;

    @Override
    public void cancel() {
        cancelled = true;
    }
}
