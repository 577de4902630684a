// Stand-in for Cytoscape's org.cytoscape.application.swing.CytoPanelComponent: only the members this app calls.
package org.cytoscape.application.swing;

import java.awt.Component;

import javax.swing.Icon;

/** A component the host shows in the side panel named by getCytoPanelName. */
public interface CytoPanelComponent {
    Component getComponent();

    CytoPanelName getCytoPanelName();

    String getTitle();

    Icon getIcon();
}
