// Stand-in for Cytoscape's org.cytoscape.util.swing.OpenBrowser: only the members this app calls.
package org.cytoscape.util.swing;

public interface OpenBrowser {
    /** Returns whether the page could be opened. */
    boolean openURL(String url);
}
