/*
 * Wraps graphs as force-layout adapters, either over an existing GraphAdapter or built from raw
 * node and edge tuples. Each node gets a ForceLayoutNode wrapper with its own layout data.
 * scaleUnit and center come from given values or default to the average radius and barycenter.
 * Vals and vars initialise in declaration order, so nodes exists before those defaults are
 * computed.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.adapter.{DefaultGraphAdapter, DefaultNode, GraphAdapter, NodeAdapter}
import com.dalvera.graph.util.Vector2d

object DefaultForceLayoutAdapter {
  def fromAdapter[ID, NODE <: NodeAdapter[ID]](
    adapter: GraphAdapter[ID, NODE],
    scaleUnitOption: Option[Float],
    centerOption: Option[Vector2d]
  ) = {

    // a given scale unit must be positive
    require(
      !scaleUnitOption.exists(_ <= 0f)
    )

    new ForceLayoutAdapter[ID, ForceLayoutNode[ID]] {

      val nodes = adapter
        .nodes
        .map {
          DefaultForceLayoutNode(_)
        }

      // A supplied unit skips the average-radius computation; the require above has already
      // rejected zero or negative values.
      var scaleUnit = scaleUnitOption.getOrElse(
        calculateAverageRadius
      )

      var center = centerOption.getOrElse(
        calculateBaryCenter
      )

      // Structure queries go straight to the wrapped adapter, so only the node wrappers differ.
      override def sumOfDegrees = adapter.sumOfDegrees

      override def contains(nodeID: ID) = adapter.contains(nodeID)

      override def indexOptionOf(nodeID: ID) = adapter.indexOptionOf(nodeID)

      override def edges = adapter.edges
    }
  }

  def apply[ID](nodeSeq: IndexedSeq[(ID, (Float, Float), Float)], _edgeSeq: Seq[(ID, ID, Float)], _selfLoop: Boolean): ForceLayoutAdapter[ID, ForceLayoutNode[ID]] = {

    // Each node's index is its position in nodeSeq, so the third tuple gets index 2.
    val _nodes = nodeSeq
      .zipWithIndex
      .map { case (n, i) => DefaultForceLayoutNode(i, n) }

    new DefaultGraphAdapter[ID, ForceLayoutNode[ID]] with ForceLayoutAdapter[ID, ForceLayoutNode[ID]] {
      override def nodes = _nodes

      override def selfLoop = _selfLoop

      override def edgeSeq = _edgeSeq

      var scaleUnit = calculateAverageRadius

      var center = calculateBaryCenter
    }
  }

  private object DefaultForceLayoutNode {

    def apply[ID](node: NodeAdapter[ID]): ForceLayoutNode[ID] = new ForceLayoutNode[ID] {

      // Each wrapper gets a fresh data object, so two adapters wrapping the same node keep
      // separate layout state.
      override val data: DefaultForceLayoutNodeData = new DefaultForceLayoutNodeData()
      override def index: Int = node.index

      override def id: ID = node.id

      override def x: Float = node.x

      // Writes pass through to the wrapped node, so layout moves change the source graph's
      // positions.
      override def x_=(value: Float): Unit = node.x = value

      override def y: Float = node.y

      override def y_=(value: Float): Unit = node.y = value

      override def radius = node.radius

      override def fixed = node.fixed

      override def selected = node.selected

    }

    /**
     * Both tuple forms first build a DefaultNode, then wrap it like any other adapter node.
     */
    def apply[ID](index: Int, node: (ID, Float, Float, Float)): ForceLayoutNode[ID] = DefaultForceLayoutNode(DefaultNode(index, node))

    def apply[ID](index: Int, node: (ID, (Float, Float), Float)): ForceLayoutNode[ID] = DefaultForceLayoutNode(DefaultNode(index, node))

  }

}
