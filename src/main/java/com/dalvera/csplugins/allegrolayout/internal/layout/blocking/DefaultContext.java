package com.dalvera.csplugins.allegrolayout.internal.layout;

import org.cytoscape.work.ContainsTunables;
import org.cytoscape.work.Tunable;
import org.cytoscape.work.util.ListSingleSelection;

/**
 * Settings for one layout run, shown to the user as tunables grouped under "OpenCL settings" and
 * "Algorithm settings".
 */
public class DefaultContext {

    @Tunable(description = "Device",groups = "OpenCL settings")
    public ListSingleSelection<Object> deviceSelection =
            new ListSingleSelection<>();

    /**
     * A percentage, so the default of 100 means 100 percent.
     */
    @Tunable(description = "Scale(%)", groups = "Algorithm settings")
    public double scale = 100.0;

    @Tunable(description = "Randomize graph before layout", groups = "Algorithm settings")
    public boolean randomize = false;

    @Tunable(description = "Preventing Node from Overlapping", groups = "Algorithm settings")
    public boolean noOverlap = true;

    @Tunable(description = "Maximum Number of iterations", groups = "Algorithm settings")
    public int maxIterations = 3000;

    @ContainsTunables
    public EdgeWeightContext edgeWeighter = new EdgeWeightContext();

    /**
     * The caller's value replaces the field default of 3000.
     */
    public DefaultContext(int maxIterations){
        this.maxIterations = maxIterations;
    }
}
