/*
 * Lets the force-layout library work on Cytoscape node views. NonSyncNodeAdapter keeps x, y and
 * radius in its own float array, which must be written back later. SyncNodeAdapter reads and
 * writes the view directly through getX/setX and the matching y and radius methods. The graph
 * adapter builds the edge-weight function and pushes the computed positions back through
 * applyNodePosition.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout

import com.dalvera.csplugins.allegrolayout.internal.layout.blocking.EdgeWeightContext
import com.dalvera.graph.adapter.cytoscape.{CyNodeAdapter, CytoscapeAdapter}
import com.dalvera.graph.layout.force.{ForceLayoutAdapter, ForceLayoutNode, WeightNormalizer}
import org.cytoscape.model.CyNode
import org.cytoscape.view.model.View

trait NonSyncNodeAdapter extends CyForceLayoutNode {
  /**
   * Indexed 0 = x, 1 = y, 2 = radius, the same order getAttributes builds, so it needs at least
   * three entries.
   */
  def attr: Array[Float]

  @inline override final def x = attr(0)
  @inline override final def x_=(value: Float) = attr(0) = value

  @inline override final def y = attr(1)
  @inline override final def y_=(value: Float) = attr(1) = value

  @inline override final def radius = attr(2)
  @inline final protected def radius_=(value: Float): Unit = attr(2) = value

  @inline override final def fixed = false
}

trait SyncNodeAdapter extends CyForceLayoutNode {

  @inline override final def x = getX
  @inline override final def x_=(value: Float) = setX(value)

  @inline override final def y = getY
  @inline override final def y_=(value: Float) = setY(value)

  @inline override final def radius: Float = getRadius

  @inline override final def fixed = false
}

trait CyForceLayoutNode extends CyNodeAdapter with ForceLayoutNode[View[CyNode]] {

}

object CyForceLayoutNode {
  /**
   * The order here must match NonSyncNodeAdapter's indices, or x, y and radius would be mixed up.
   */
  def getAttributes(nv: View[CyNode]) = {
    Array(
      CyNodeAdapter.getX(nv),
      CyNodeAdapter.getY(nv),
      CyNodeAdapter.getRadius(nv)
    )
  }
}

trait CyForceLayoutAdapter extends CytoscapeAdapter[CyForceLayoutNode] with ForceLayoutAdapter[View[CyNode], CyForceLayoutNode] {

  final override def containSelfLoop = false

  /**
   * There are no self loops, so each edge adds two to the degree sum. For example, a degree sum of
   * 6 gives 3 edges.
   */
  final def edgeCount = sumOfDegrees / 2

  final def createEdgeWeighter(edgeWeightContext: EdgeWeightContext): Float => Float = {
    // Weights pass through unchanged when there is no weight attribute or normalization is off.
    // Otherwise the selected weight type builds a mapper from the cutoff range and the normalized
    // range.
    if (edgeWeightAttributeOption.isEmpty || !edgeWeightContext.useNormalizedEdgeWeight) {
      x => x
    } else {
      edgeWeightContext.weightType.getSelectedValue.build(
        this,
        (edgeWeightContext.minWeightCutoff.toFloat, edgeWeightContext.maxWeightCutoff.toFloat),
        (edgeWeightContext.minNormalizedWeight.toFloat, edgeWeightContext.maxNormalizedWeight.toFloat)
      )
    }
  }

  def applyNodePositions(updateView: Boolean) : Unit = {
    // Writes each node back from the last index down to 0. The view is refreshed only once, after
    // all nodes are done.
    var i = nodeCount - 1
    while (i >= 0) {
      applyNodePosition(nodes(i))
      i = i - 1
    }
    if (updateView) networkView.updateView()
  }

  @inline protected def applyNodePosition(node: CyForceLayoutNode) : Unit
}
