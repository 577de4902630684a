/*
 * Immutable weighted edges to a node index, with helpers that fold and merge their weights.
 */
package com.dalvera.graph.layout

case class Edge(target: Int, weight: Float) {

  def targetUpdated(target: Int) = copy(target = target)

  def weightUpdated(weight: Float) = copy(weight = weight)

  override def toString = s"($target, $weight)"
}

object Edge {

  implicit class EdgeSeq(val edges: IndexedSeq[Edge]) {

    def reduceWeight(op: (Float, Float) => Float) = edges.foldLeft(0f)(
      (w, edge) => op(w, edge.weight)
    )

    /**
     * Duplicate targets fold their weights starting from 0, so with + the weights 2 and 3 become
     * 5; output order follows the groupBy map.
     */
    def mergeEdges(op: (Float, Float) => Float) = edges.groupBy(_.target) map {
      case (i, es) =>
        if (es.size == 1) es.head
        else Edge(i, es.reduceWeight(op))
    } toIndexedSeq
  }

}
