// Stand-in for Cytoscape's org.cytoscape.application.swing.CySwingApplication: only the members this app calls.
package org.cytoscape.application.swing;

import javax.swing.JFrame;

public interface CySwingApplication {
    JFrame getJFrame();
}
