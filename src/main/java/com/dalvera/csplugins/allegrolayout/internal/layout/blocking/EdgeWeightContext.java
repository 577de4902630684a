/*
 * Holds the edge-weight tunables: the normalizer to use, whether to normalize at all, floor and
 * ceiling cutoffs for raw weights, a weight for edges with no attribute value, and the range that
 * normalized weights are mapped into. getValidationState reports whether the cutoffs and
 * normalized range are consistent. copy builds a new instance with its own selection list carrying
 * the same values.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking;

import com.dalvera.graph.layout.force.WeightNormalizer;
import com.dalvera.graph.layout.force.WeightNormalizer$;
import org.cytoscape.work.Tunable;
import org.cytoscape.work.TunableValidator;
import org.cytoscape.work.util.ListSingleSelection;

public class EdgeWeightContext implements TunableValidator {
    @Tunable(description = "How to normalize weight values", groups = "Edge Weight Settings")
    public ListSingleSelection<WeightNormalizer> weightType = new ListSingleSelection<WeightNormalizer>(WeightNormalizer$.MODULE$.asJavaList());

    @Tunable(description = "Normalize edge weights", groups = "Edge Weight Settings")
    public boolean useNormalizedEdgeWeight = true;

    /**
     * Lower and upper cutoffs for weight values, defaulting to 0 and 1e8.
     */
    @Tunable(description = "The edge weight to flooring", groups = "Edge Weight Settings")
    public double minWeightCutoff = 0;

    @Tunable(description = "The edge weight to ceiling", groups = "Edge Weight Settings")
    public double maxWeightCutoff = 1e8;

    @Tunable(description = "The default weight (when the edge attribute has no value)", groups = "Edge Weight Settings")
    public double defaultEdgeWeight = 1.0;

    /**
     * The range that normalized weights are mapped into.
     */
    @Tunable(description = "The lower bound of normalized weights", groups = "Edge Weight Settings")
    public double minNormalizedWeight = 0.1;

    @Tunable(description = "The upper bound of normalized weights", groups = "Edge Weight Settings")
    public double maxNormalizedWeight = 1.0;

    public EdgeWeightContext() {
        // Linear is the normalizer chosen when nothing else is selected.
        weightType.setSelectedValue(WeightNormalizer.linear$.MODULE$);
    }

    @Override
    public ValidationState getValidationState(Appendable errMsg) {
        try {
            if (minWeightCutoff > maxWeightCutoff) {
                errMsg.append("The edge weight to flooring should not be greater than the edge weight to ceiling.");
                return ValidationState.INVALID;
            }
            if (minNormalizedWeight < 0 || minNormalizedWeight > maxNormalizedWeight) {
                errMsg.append("The normalized weight range should be zero or positive, with its lower bound not above its upper bound.");
                return ValidationState.INVALID;
            }
        } catch (java.io.IOException e) {
            // If writing the message fails, the result is still INVALID, but the message may be
            // missing or partial.
            return ValidationState.INVALID;
        }
        return ValidationState.OK;
    }

    public EdgeWeightContext copy() {
        // The constructor first selects linear, and the next line replaces that with the source's
        // choice. The remaining primitive fields are copied directly.
        EdgeWeightContext c = new EdgeWeightContext();
        c.weightType.setSelectedValue(weightType.getSelectedValue());
        c.useNormalizedEdgeWeight = useNormalizedEdgeWeight;
        c.minWeightCutoff = minWeightCutoff;
        c.maxWeightCutoff = maxWeightCutoff;
        c.defaultEdgeWeight = defaultEdgeWeight;
        c.minNormalizedWeight = minNormalizedWeight;
        c.maxNormalizedWeight = maxNormalizedWeight;
        return c;
    }
}
