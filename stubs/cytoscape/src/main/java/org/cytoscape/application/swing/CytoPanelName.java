// Stand-in for Cytoscape's org.cytoscape.application.swing.CytoPanelName: only the members this app calls.
package org.cytoscape.application.swing;

public enum CytoPanelName { WEST, EAST, SOUTH, SOUTH_WEST }
