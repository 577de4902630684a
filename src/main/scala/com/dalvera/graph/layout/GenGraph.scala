/*
 * Read-only views over a graph stored as an indexed node list, where each edge holds the index of
 * its target node. Implementers supply the ID-to-index map, the node list and the directed flag,
 * and every other member derives from these three. For undirected graphs, the edge listings keep
 * only edges whose source index is below their target index. This lists once each pair stored on
 * both endpoints.
 */
package com.dalvera.graph.layout

import Float2Math._

trait GenGraph[ID] {

  type NodeT = Node[ID]
  type EdgeT = Edge
  type NodeIdx = Int

  def nodeIdToIndexMap: Map[ID, Int]

  def directed: Boolean

  def nodes: IndexedSeq[Node[ID]]

  final def indexOptionOf(nodeId: ID): Option[Int] = nodeIdToIndexMap.get(nodeId)

  /**
   * Throws NoSuchElementException for an unmapped ID; indexOptionOf is the non-throwing form.
   */
  final def indexOf(nodeId: ID): Int = nodeIdToIndexMap.get(nodeId).get

  final def nodeBy(nodeId: ID): Option[NodeT] =
    indexOptionOf(nodeId) map { i => nodes(i) }

  final def targetNode(n: Int, e: Int): NodeT = apply(edge(n, e).target)

  final def neighborsOf(i: Int): IndexedSeq[NodeT] =
    nodes(i).edges.map(e => nodes(e.target))

  final def neighbors: IndexedSeq[IndexedSeq[NodeT]] = nodes.map(_.edges.map(e => nodes(e.target)))

  final def nodeCount: Int = nodes.size

  //FIXME Assumes directed
  final def edgeCount: Int = nodes.map(_.edges.size).sum

  final def apply(i: Int): Node[ID] = nodes(i)

  final def edgesOf(i: Int): IndexedSeq[Edge] = nodes(i).edges

  final def edge(n: Int, e: Int): Edge = edgesOf(n)(e)

  final def edges: IndexedSeq[(Node[ID], Node[ID], Float)] =
    if (directed) {
      for {
        n <- nodes
        e <- n.edges
      } yield (n, nodes(e.target), e.weight)
    } else {
      for {
        (n, i) <- nodes.zipWithIndex
        // The i < e.target test keeps one copy of each undirected pair and also drops self-loops.
        e <- n.edges if i < e.target
      } yield (n, nodes(e.target), e.weight)
    }

  final def edgeWeights: IndexedSeq[Float] =
    if (directed) {
      for {
        n <- nodes
        e <- n.edges
      } yield e.weight
    } else {
      for {
        (n, i) <- nodes.zipWithIndex
        e <- n.edges if i < e.target
      } yield e.weight
    }

  final def nodeIds = nodes.map(_.id)

  final def edgeTraversable: TraversableOnce[(NodeT, NodeT, Float)] =
    if (directed) {
      nodes.flatMap(n => n.edges map { e => (n, nodes(e.target), e.weight) })
    } else {
      for {
        (n, i) <- nodes.zipWithIndex
        e <- n.edges if i < e.target
      } yield (n, nodes(e.target), e.weight)
    }

  /**
   * Only pairs with i < j survive, so a directed edge from a higher to a lower index is dropped,
   * as is any edge whose endpoint ID is absent from the map.
   */
  final def edgeLengths(pos: Float2Seq): IndexedSeq[(Int, Int, Float)] =
    for {
      (a, b, w) <- edges
      i <- indexOptionOf(a.id)
      j <- indexOptionOf(b.id) if i < j
    } yield (i, j, distance(pos.tuple(i, j)))

  final def radii = nodes.map(_.r)

  final def nodeWeights: IndexedSeq[Float] = nodes.map(_.weight)

  final def degrees = nodes.map(_.edges.length.toFloat)
}
