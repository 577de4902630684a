/*
 * Immutable node with an ID, radius, weight and outgoing edges; each update returns a modified
 * copy.
 */
package com.dalvera.graph.layout

case class Node[ID](id: ID, r: Float, weight: Float, edges: IndexedSeq[Edge]) {

  def edgeUpdated(e: IndexedSeq[Edge]) = copy(edges = e)

  def edgeAdded(targetIdx: Int, weight: Float): Node[ID] = edgeAdded(Edge(targetIdx, weight))

  def edgeAdded(e: Edge) = copy(edges = this.edges :+ e)

  /**
   * Collapses edges sharing a target into one via Edge.mergeEdges, which can reorder the list.
   */
  def edgeMerged(op: (Float, Float) => Float) = edgeUpdated(edges.mergeEdges(op))

  def weightUpdated(w: Float) = copy(weight = w)

  def radiusUpdated(r: Float) = copy(r = r)

  def edgeWeights = edges.map(_.weight)

  override def toString = s"($id, $r, $weight, $edges)"
}
