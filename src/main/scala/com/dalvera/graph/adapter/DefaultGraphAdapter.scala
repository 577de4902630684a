/*
 * Builds an undirected graph adapter from node tuples and weighted edges given by node id. The
 * factory wraps each node tuple in a DefaultNode whose index is its position in the sequence, then
 * creates an anonymous trait instance that supplies the nodes, the edges and the self-loop flag.
 * While the trait initializes, idToIndexMap, edges and sumOfDegrees are computed in that
 * declaration order, and each reads the one before it. Every edge becomes an entry in per-node
 * adjacency lists of DefaultEdge values, each holding the neighbour's index and the weight.
 */
package com.dalvera.graph.adapter

import scala.collection.mutable

object DefaultGraphAdapter {

	def apply[ID](
		nodeSeq: IndexedSeq[(ID, (Float, Float), Float)],
		_edgeSeq: Seq[(ID, ID, Float)],
	  _selfLoop: Boolean
  ):DefaultGraphAdapter[ID, NodeAdapter[ID]] = {

	  // built before the instance so the trait's vals can read the nodes during initialization
	  val _nodes = nodeSeq.zipWithIndex.map { case (n, i) =>
		  DefaultNode(i, n)
	  }

	  new DefaultGraphAdapter[ID, NodeAdapter[ID]] {

		  def selfLoop = _selfLoop

		  def nodes = _nodes

		  def edgeSeq = _edgeSeq

	  }
  }

}

trait DefaultGraphAdapter[ID, NODE <: NodeAdapter[ID]] extends GraphAdapter[ID, NODE] {
	def nodes: IndexedSeq[NODE]
	def edgeSeq: Seq[(ID, ID, Float)]
	def selfLoop: Boolean

	/**
	 * Must be declared before edges, because trait vals initialize in order. If an id repeats,
	 * toMap keeps the index of the last node with that id.
	 */
	private val idToIndexMap: Map[ID, Int] = nodes.map(n => n.id -> n.index).toMap

	/**
	 * An edge that names an id not among the nodes makes idToIndexMap throw NoSuchElementException
	 * during construction.
	 */
	override val edges = {

		val edgesArray = mutable.ArraySeq.fill[Seq[EdgeAdapter]](nodes.length)(Seq.empty)

		// each edge is recorded in the adjacency lists of both endpoints
		for (i <- 0 until edgeSeq.length) {
			val (s, t, w) = edgeSeq(i)
			// A kept self-loop has si equal to di, so both appends go to the same list. For
			// example, edges (a,b,1) and (b,b,2) with selfLoop true give a the list [b] and b the
			// list [a, b, b], so sumOfDegrees is 4.
			if (selfLoop || s != t) {
				val si = idToIndexMap(s)
				val di = idToIndexMap(t)

				edgesArray(si) = edgesArray(si) :+ new DefaultEdge(di, w)
				edgesArray(di) = edgesArray(di) :+ new DefaultEdge(si, w)
			}
		}
		edgesArray
	}

	/**
	 * Each kept edge adds two entries, so this is twice the number of kept edges.
	 */
	override val sumOfDegrees: Int = edges.map(_.size).sum
	override def contains(id: ID): Boolean = idToIndexMap.contains(id)
	override def indexOptionOf(id: ID): Option[Int] = idToIndexMap.get(id)

	override def toString(): String = s"DefaultGraph($nodeCount nodes, ${sumOfDegrees / 2} edges)"
}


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
  def apply[ID](index: Int, node: (ID, Float, Float, Float)): DefaultNode[ID] =
    DefaultNode(index, node._1, node._2, node._3, node._4, false, false)

  /**
   * Takes the position as a nested pair. As in the other overload, fixed and selected start false.
   */
  def apply[ID](index: Int, node: (ID, (Float, Float), Float)): DefaultNode[ID] =
    DefaultNode(index, node._1, node._2._1, node._2._2, node._3, false, false)
}

case class DefaultEdge(neighbor: Int, weight: Float) extends EdgeAdapter

object DefaultEdge {
  def apply(edge: (Int, Float)): DefaultEdge = DefaultEdge(
    neighbor = edge._1,
    weight = edge._2
  )
}
