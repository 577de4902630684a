/*
 * Adapter for a fixed collection of node views: each node is wrapped as a StaticNode, and applying
 * a node's position calls its uploadPosition.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import java.{util => ju}

import com.dalvera.csplugins.allegrolayout.internal.layout.{CyForceLayoutAdapter, CyForceLayoutNode}
import com.dalvera.graph.adapter.cytoscape.WeightAttribute
import com.dalvera.graph.util.Vector2d
import org.cytoscape.model.CyNode
import org.cytoscape.view.model.{CyNetworkView, View}

final private class StaticForceLayoutAdapter(
  override val networkView: CyNetworkView,
  override val cyNodes: ju.Collection[View[CyNode]],
  override val edgeWeightAttributeOption: Option[WeightAttribute]) extends CyForceLayoutAdapter {

  /**
   * The scale unit and centre are computed once, at construction, from the nodes' current
   * geometry.
   */
  override var scaleUnit: Float = calculateAverageRadius()
  override var center: Vector2d = calculateBaryCenter()

  @inline override protected def createNodeAdapter(index: Int, node: View[CyNode]): CyForceLayoutNode = new StaticNode(index, node)

  @inline override protected def applyNodePosition(node: CyForceLayoutNode): Unit = node.uploadPosition()

}
