// Stand-in for Cytoscape's org.cytoscape.work.Task: only the members this app calls.
package org.cytoscape.work;

public interface Task {
    void run(TaskMonitor taskMonitor) throws Exception;

    void cancel();
}
