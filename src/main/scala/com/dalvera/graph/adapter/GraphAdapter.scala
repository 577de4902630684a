/*
 * Describes an indexed graph: nodes with mutable positions, adjacency lists indexed like nodes
 * whose edges name neighbor indices, and id-to-index lookup. Helpers derive degree, neighbors,
 * mean position and mean radius; an empty graph is provided.
 */
package com.dalvera.graph.adapter

import com.dalvera.graph.util.Vector2d

trait EdgeAdapter {
  def neighbor: Int
  def weight: Float
}

trait NodeAdapter[ID] {
  def index: Int
  def id: ID
  var x: Float
  var y: Float
  def radius: Float
  def fixed: Boolean
  def selected: Boolean
}

trait GraphAdapter[ID, NODE <: NodeAdapter[ID]] {
  def sumOfDegrees: Int
  def indexOptionOf(id: ID): Option[Int]
  def contains(id: ID): Boolean
  def edges: IndexedSeq[Seq[EdgeAdapter]]
  def nodes: IndexedSeq[NODE]
  def nodeCount: Int = nodes.length
  def nodeOptionOf(id:ID): Option[NODE] = indexOptionOf(id).map(nodes)
  /**
   * Throws NoSuchElementException when the id has no index; use nodeOptionOf to avoid that.
   */
  def nodeOf(id:ID): NODE = nodes(indexOptionOf(id).get)
  def degree(i: Int): Int = edges(i).size
  def neighborsOf(i: Int): Traversable[NODE] = edges(i).map(e => nodes(e.neighbor))

  /**
   * Mean node position, e.g. (0,0) and (4,2) give (2,1); an empty graph yields zero instead of
   * dividing by zero.
   */
  def calculateBaryCenter(): Vector2d = if(nodeCount <= 0) Vector2d.zero else {
    var (sumX, sumY) = (0.0f, 0.0f)

    var i = nodeCount - 1
    while(i >= 0){
      val node = nodes(i)
      sumX += node.x
      sumY += node.y
      i -= 1
    }

    Vector2d(sumX/nodeCount, sumY/nodeCount)
  }

  def calculateAverageRadius(): Float = if(nodeCount <= 0) 0.0f else {
    var sum = 0.0f
    var i = nodeCount - 1
    while(i >= 0){
      sum += nodes(i).radius
      i -= 1
    }

    sum / nodeCount
  }
}

object GraphAdapter {
  /**
   * Graph with no nodes or edges, where every lookup misses.
   */
  def empty[ID, NODE <: NodeAdapter[ID]] = new GraphAdapter[ID, NODE] {
    override def sumOfDegrees: Int = 0
    override def contains(id: ID): Boolean = false
    override def nodes: IndexedSeq[NODE] = IndexedSeq.empty
    override def edges: IndexedSeq[Seq[EdgeAdapter]] = IndexedSeq.empty
    override def indexOptionOf(id: ID) = None
  }
}
