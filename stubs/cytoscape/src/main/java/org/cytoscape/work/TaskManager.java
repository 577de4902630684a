// Stand-in for Cytoscape's org.cytoscape.work.TaskManager: only the members this app calls.
package org.cytoscape.work;

public interface TaskManager<T, C> {
    /** Runs the iterator's tasks in order, each given a TaskMonitor. */
    void execute(TaskIterator iterator);
}
