// Stand-in for Cytoscape's org.cytoscape.application.swing.CyAction: only the members this app calls.
package org.cytoscape.application.swing;

import javax.swing.Action;

public interface CyAction extends Action {
    String getName();

    /** Dotted menu path, e.g. "Apps.AllegroLayout.Help". */
    String getPreferredMenu();

    /** Lower gravity comes first in its menu. */
    float getMenuGravity();
}
