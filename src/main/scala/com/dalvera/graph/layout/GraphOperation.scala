/*
 * Derives new graphs from the wrapped graph. The radius, edge and weight transforms rebuild each
 * node through its own update method and wrap the result in an anonymous Graph that reuses the
 * original id-to-index map, so node positions stay the same. filter instead rebuilds an induced
 * subgraph from id-based lists through Graph.Builder. split labels connected groups and calls
 * filter once per group. The rest computes a weighted barycenter, the mean radius and an
 * order-insensitive equality test.
 */
package com.dalvera.graph.layout

import scala.annotation.tailrec
import scala.collection.GenSet

trait GraphOperation[ID] {

  def graph: GenGraph[ID]

  def radiusScaled(scale: Float): Graph[ID] = {
    val scaledNodes = graph.nodes.map(n => n.radiusUpdated(n.r * scale))
    val idToIndex = graph.nodeIdToIndexMap
    // Every radius is multiplied by the same factor, so the mean scales too: a mean of 2.0 at
    // scale 1.5 becomes 3.0. This is set directly rather than recomputed.
    val normalizedAverageRadius = averageRadius * scale

    new Graph[ID] {
      override val directed: Boolean = graph.directed

      override def nodes = scaledNodes

      override def nodeIdToIndexMap = idToIndex

      override lazy val averageRadius: Float = normalizedAverageRadius
    }
  }

  def duplicateEdgesMerged(op: (Float, Float) => Float = _ + _): Graph[ID] = {
    // op is handed to each node's edgeMerged; the default adds weights.
    val mergedNodes = graph.nodes.map(n => n.edgeMerged(op))
    val idToIndex = graph.nodeIdToIndexMap

    new Graph[ID] {
      override val directed: Boolean = graph.directed

      override def nodes = mergedNodes

      override def nodeIdToIndexMap = idToIndex
    }
  }

  def nodeWeightUpdated(
    op: (Float, Seq[Float]) => Float = GraphOperation.sumOfEdgeWeightsOp,
    minWeight: Float = 1.0f
  ): Graph[ID] = {

    val nodeWeights =
      // Nodes without edges keep their weight, because the default op reduces the edge weights and
      // reduce throws on an empty sequence.
      graph.nodes.map(n => if (n.edges.length > 0) op(n.weight, n.edgeWeights) else n.weight)

    // The result is clamped from below: a computed weight of 0.4 with the default minimum becomes
    // 1.0.
    val reweightedNodes = graph.nodes.zip(nodeWeights).map { case (n, weight) => n.weightUpdated(math.max(weight, minWeight)) }
    val idToIndex = graph.nodeIdToIndexMap

    new Graph[ID] {
      override val directed: Boolean = graph.directed

      override def nodes = reweightedNodes

      override def nodeIdToIndexMap = idToIndex
    }
  }

  def edgeWeightUpdated(op: (Float) => Float): Graph[ID] = {
    val scaledNodes = graph.nodes.map(n => n.edgeUpdated(n.edges.map(e => e.weightUpdated(op(e.weight)))))
    val idToIndex = graph.nodeIdToIndexMap

    new Graph[ID] {
      override val directed: Boolean = graph.directed

      override def nodes = scaledNodes

      override def nodeIdToIndexMap = idToIndex
    }
  }

  def filter(indices: GenSet[Int]): Graph[ID] = {
    // Keeps only edges whose target is also selected, so the result is the subgraph induced by
    // these node positions.
    def validEdge(edge: Edge): Boolean = indices.contains(edge.target)

    val nodeList = indices.map { i =>
      val n = graph.nodes(i)
      (n.id, n.r, n.weight)
    }

    // A sequence, not a set, so parallel edges of equal weight are all kept.
    val edgeList = if (graph.directed) {
      indices.toSeq
        .map { i => val n = graph.nodes(i); (i, n, n.edges.filter(validEdge)) }
        .flatMap { case (i, n, edges) => edges.map(e => (n.id, graph.nodes(e.target).id, e.weight)) }
    } else {
      // Undirected edges are stored on both endpoints, so only the copy pointing to a higher index
      // is listed, once per pair. Self-loops are dropped as well.
      indices.toSeq
        .map { i => val n = graph.nodes(i); (i, n, n.edges.filter(i < _.target).filter(validEdge)) }
        .flatMap { case (i, n, edges) => edges.map(e => (n.id, graph.nodes(e.target).id, e.weight)) }
    }

    // get throws if the builder rejects the lists.
    Graph.Builder.fromList(nodeList.toIndexedSeq, edgeList.toIndexedSeq, graph.directed).get.toGraph
  }

  def split(): collection.IndexedSeq[Graph[ID]] = {
    val indices = (0 until graph.nodeCount).par

    val nodes = graph.nodes
    val labelsIn: Array[Int] = (0 until graph.nodeCount).toArray
    val labelsOut: Array[Int] = labelsIn.clone

    // Propagates the smallest label through the edges until no label changes
    @tailrec def updateLabels(in: Array[Int], out: Array[Int]): Int = {
      val updates = indices.count { i =>
        val label = in(i)
        val minLabel = nodes(i).edges.foldLeft(label) { case (min, edge) => math.min(min, in(edge.target)) }
        out(i) = minLabel
        label > minLabel
      }
      if (updates != 0) updateLabels(out, in) else updates
    }

    updateLabels(labelsIn, labelsOut)

    // The final pass changed nothing, so both arrays hold the same labels. Nodes sharing a label
    // become one subgraph.
    indices.groupBy(labelsOut(_)).values.map(nodeIndices => filter(nodeIndices.toSet)).toIndexedSeq
  }

  /**
   * compute center of mass
   */
  def computeBaryCenter(nodePos: collection.IndexedSeq[(Float, Float)]): (Float, Float) = {
    // Weights 1 and 3 at x=0 and x=4 give x = 12 / 4 = 3. An empty graph makes reduce throw.
    val (weightedPosSumX, weightedPosSumY) = (graph.nodeWeights, nodePos).zipped
      .map((w, n) => (w * n._1, w * n._2))
      .reduce((a,b) => (a._1 + b._1, a._2 + b._2))

    val weightSum = graph.nodeWeights.reduce(_ + _)

    (weightedPosSumX / weightSum, weightedPosSumY / weightSum)
  }

  def hasSameElements[B <: GenGraph[ID]](that: B): Boolean = {
    def equalNodeAttr(a: Node[ID], b: Node[ID]) =
      (a.id == b.id) &&
      (a.r == b.r) &&
      (a.weight == b.weight)

    def equalEdges(g1: GenGraph[ID], n1: Node[ID], g2: GenGraph[ID], n2: Node[ID]) = {
      def edgeTuples(g: GenGraph[ID], es: Seq[Edge]) = es.map(e => (g.nodes(e.target).id, e.weight))

      def equalEdge(x: (ID, Float), y: (ID, Float)) = (x._1 == y._1) && (x._2 == y._2)

      // Edges are compared by target id and weight, not index, so the two graphs may order their
      // nodes differently.
      if (n1.edges.size == n2.edges.size) {
        val (xs, ys) = (edgeTuples(g1, n1.edges), edgeTuples(g2, n2.edges))
        xs.forall(x => ys.exists(y => equalEdge(x, y)))
      } else {
        false
      }
    }

    if ((graph.nodeCount != that.nodeCount) || graph.edgeCount != that.edgeCount) {
      false
    } else {
      // Only the first node here with matching id, radius and weight is checked for edges.
      that.nodes.forall(n => graph.nodes.find(x => equalNodeAttr(n, x)).exists(x => equalEdges(graph, x, that, n)))
    }
  }

  lazy val averageRadius: Float = (graph.radii.reduce(_ + _) / graph.nodeCount.toFloat)
}

object GraphOperation {
  /**
   * Ignores the node's own weight. The next op adds it: weight 2 with edges 1 and 3 gives 4 here
   * and 6 there.
   */
  def sumOfEdgeWeightsOp: (Float, Seq[Float]) => Float = (_, edgeWeights) => edgeWeights.reduce(_ + _)
  def sumOfNodeEdgeWeightsOp: (Float, Seq[Float]) => Float = (nodeWeight, edgeWeights) => nodeWeight + edgeWeights.reduce(_ + _)
}
