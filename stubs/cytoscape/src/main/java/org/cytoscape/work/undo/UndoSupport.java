// Stand-in for Cytoscape's org.cytoscape.work.undo.UndoSupport: only the members this app calls.
package org.cytoscape.work.undo;

public interface UndoSupport {
    /** Records an edit that has just been done, so that it can be undone. */
    void postEdit(AbstractCyEdit edit);
}
