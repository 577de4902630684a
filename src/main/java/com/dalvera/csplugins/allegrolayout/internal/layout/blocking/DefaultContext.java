/*
 * Holds the settings for one layout run as Cytoscape tunable fields: device, component handling,
 * gravity, scale, randomization, overlap prevention and an iteration cap, with the edge-weight
 * settings nested in through EdgeWeightContext. Field initializers supply most defaults. The
 * no-argument constructor also picks the selected entry in each of the three choice lists.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking;

import com.dalvera.csplugins.allegrolayout.internal.layout.ComponentProcessing;
import com.dalvera.csplugins.allegrolayout.internal.layout.ComponentProcessing$;
import com.dalvera.csplugins.allegrolayout.internal.layout.GravityType;
import com.dalvera.csplugins.allegrolayout.internal.layout.GravityType$;
import com.dalvera.graph.layout.force.Device$;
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
            new ListSingleSelection<Object>(new java.util.ArrayList<Object>(Device$.MODULE$.asJavaList()));

    @Tunable(description = "Components", groups = "Algorithm settings")
    public ListSingleSelection<ComponentProcessing> componentProcessingSelection =
            new ListSingleSelection<ComponentProcessing>(ComponentProcessing$.MODULE$.asJavaList());

    @Tunable(description = "Sort components by size", groups = "Algorithm settings")
    public boolean componentSorting = true;

    @Tunable(description = "Gravity type", groups = "Algorithm settings")
    public ListSingleSelection<GravityType> gravityTypeSelection =
            new ListSingleSelection<GravityType>(GravityType$.MODULE$.typeAsJavaList());

    /**
     * A percentage, as scale is.
     */
    @Tunable(description = "Gravity(%)", groups = "Algorithm settings")
    public int gravity = 100;

    /**
     * A percentage, so the default of 100 means 100 percent.
     */
    @Tunable(description = "Scale(%)", groups = "Algorithm settings")
    public int scale = 100;

    @Tunable(description = "Randomize graph before layout", groups = "Algorithm settings")
    public boolean randomize = false;

    @Tunable(description = "Preventing Node from Overlapping", groups = "Algorithm settings")
    public boolean noOverlapIterations = true;

    @Tunable(description = "Maximum Number of iterations", groups = "Algorithm settings")
    public int maxIterations = 3000;

    /**
     * Marked with ContainsTunables, so the nested object's own tunables are shown and set together
     * with the fields here.
     */
    @ContainsTunables
    public EdgeWeightContext edgeWeightContext = new EdgeWeightContext();

    public DefaultContext() {
        // Sets the initial choice in each list: the device reported as most powerful, the
        // multi-part component option and circular gravity.
        deviceSelection.setSelectedValue(Device$.MODULE$.mostPowerfulDevice());
        componentProcessingSelection.setSelectedValue(ComponentProcessing.MultiPartOption$.MODULE$);
        gravityTypeSelection.setSelectedValue(GravityType.Circular$.MODULE$);
    }

    /**
     * The caller's value replaces the field default of 3000.
     */
    public DefaultContext(int maxIterations){
        this.maxIterations = maxIterations;
    }
}
