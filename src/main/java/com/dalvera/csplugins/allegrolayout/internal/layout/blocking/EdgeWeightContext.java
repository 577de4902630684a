package com.dalvera.csplugins.allegrolayout.internal.layout;

import org.cytoscape.work.Tunable;
import org.cytoscape.work.util.ListSingleSelection;

public class EdgeWeightContext {
    @Tunable(description = "How to normalize weight values", groups = "Edge Weight Settings")
    public ListSingleSelection<EdgeWeightType> weightType = new ListSingleSelection<EdgeWeightType>(EdgeWeightType.LINEAR, EdgeWeightType.LOG, EdgeWeightType.INV_LINEAR, EdgeWeightType.INV_LOG);

    /**
     * Lower and upper cutoffs for weight values, defaulting to 0 and 1e8.
     */
    @Tunable(description = "The edge weight to flooring", groups = "Edge Weight Settings")
    public double minWeightCutoff = 0;

    @Tunable(description = "The edge weight to ceiling", groups = "Edge Weight Settings")
    public double maxWeightCutoff = 1e8;

    @Tunable(description = "The default weight (when the edge attribute has no value)", groups = "Edge Weight Settings")
    public double defaultEdgeWeight = 1.0;
}
