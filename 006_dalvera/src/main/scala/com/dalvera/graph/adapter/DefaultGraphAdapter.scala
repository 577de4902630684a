package com.dalvera.graph.adapter

case class DefaultNode[ID](
    index: Int,
    id: ID,
    var x: Float,
    var y: Float,
    var radius: Float,
    var fixed: Boolean,
    var selected: Boolean
) extends NodeAdapter[ID]

object DefaultNode {
  /**
   * The tuple is read as (id, x, y, radius). The node starts neither fixed nor selected.
   */
  def apply[ID](index: Int, node: (ID, Float, Float, Float)): DefaultNode[ID] =
    DefaultNode(index, node._1, node._2, node._3, node._4, false, false)

  def apply[ID](index: Int, node: (ID, (Float, Float), Float)): DefaultNode[ID] =
    DefaultNode(index, node._1, node._2._1, node._2._2, node._3, false, false)
}

/**
 * neighbor is an index into the graph's nodes, not a node ID.
 */
case class DefaultEdge(neighbor: Int, weight: Float) extends EdgeAdapter

object DefaultEdge {
  def apply(edge: (Int, Float)): DefaultEdge = DefaultEdge(
    neighbor = edge._1,
    weight = edge._2
  )
}
