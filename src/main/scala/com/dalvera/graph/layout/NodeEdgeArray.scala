/*
 * Flattens a graph's per-node edge lists into compressed sparse row arrays, where node n's targets
 * and weights lie between edgeOffsets(n) and edgeOffsets(n+1).
 */
package com.dalvera.graph.layout

/** A pretty standard representation of a sparse matrix.  */
case class NodeEdgeArray(edgeOffsets: Array[Int], targetIndices: Array[Int], edgeWeights: Array[Float], nodeCount: Int)

object NodeEdgeArray {
  /** Creates a new NodeEdgeArray from a given graph. */
  def apply(graph: GenGraph[_]): NodeEdgeArray = {
    // Sized nodeCount + 1 so the last node also has an end offset.
    val edgeOffsets = new Array[Int](graph.nodeCount + 1)

    val edgeArraySize = graph.edgeCount
    val targetIndices = new Array[Int](edgeArraySize)
    val edgeWeights = new Array[Float](edgeArraySize)

    // Relies on the edgesOf lengths summing to edgeCount, or the copy runs past the arrays.
    edgeOffsets(graph.nodeCount) = edgeArraySize

    // manually inlined / optimized
    def fillEdges() = {
      var nodeIdx = 0
      var start = 0

      while (nodeIdx < graph.nodeCount) {
        edgeOffsets(nodeIdx) = start

        val edges = graph.edgesOf(nodeIdx)
        val edgeCount = edges.length

        var i = 0
        var idx = start
        while (i < edgeCount) {
          val e = edges(i)
          targetIndices(idx) = e.target
          edgeWeights(idx) = e.weight
          i = i + 1
          idx = idx + 1
        }

        // Nodes with 2, 0 and 3 edges get offsets 0, 2, 2, then 5.
        start = start + edgeCount
        nodeIdx = nodeIdx + 1
      }
    }

    fillEdges()

    NodeEdgeArray(edgeOffsets, targetIndices, edgeWeights, graph.nodeCount)
  }
}
