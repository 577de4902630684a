// Stand-in for Cytoscape's org.cytoscape.work.TaskMonitor: only the members this app calls.
package org.cytoscape.work;

public interface TaskMonitor {
    void setTitle(String title);

    /** From 0.0 to 1.0. */
    void setProgress(double progress);

    void setStatusMessage(String statusMessage);
}
