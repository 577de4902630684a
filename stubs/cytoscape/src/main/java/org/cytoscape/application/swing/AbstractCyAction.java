// Stand-in for Cytoscape's org.cytoscape.application.swing.AbstractCyAction: only the members this app calls.
package org.cytoscape.application.swing;

import javax.swing.AbstractAction;

/** The name is the Action's NAME value, so a menu item made from the action follows setName. */
public abstract class AbstractCyAction extends AbstractAction implements CyAction {
    private String preferredMenu;
    private float menuGravity = 1.0f;

    public AbstractCyAction(String name) {
        super(name);
    }

    @Override
    public String getName() {
        return (String) getValue(NAME);
    }

    public void setName(String name) {
        putValue(NAME, name);
    }

    @Override
    public String getPreferredMenu() {
        return preferredMenu;
    }

    public void setPreferredMenu(String preferredMenu) {
        this.preferredMenu = preferredMenu;
    }

    @Override
    public float getMenuGravity() {
        return menuGravity;
    }

    public void setMenuGravity(float menuGravity) {
        this.menuGravity = menuGravity;
    }
}
