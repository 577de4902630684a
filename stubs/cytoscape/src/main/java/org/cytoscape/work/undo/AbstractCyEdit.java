// Stand-in for Cytoscape's org.cytoscape.work.undo.AbstractCyEdit: only the members this app calls.
package org.cytoscape.work.undo;

public abstract class AbstractCyEdit {
    private final String presentationName;

    public AbstractCyEdit(String presentationName) {
        this.presentationName = presentationName;
    }

    public String getPresentationName() {
        return presentationName;
    }

    public abstract void undo();

    public abstract void redo();
}
