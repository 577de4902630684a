/*
 * Groups a force layout's nodes into parts, where each node has a part id and each part has a size
 * and a cached center. The implementation wraps an existing adapter and delegates nodes, edges and
 * id lookups to it. It computes part ids and sizes once, when it is built. Part centers are stored
 * and only change when a caller asks for a refresh or an arrangement. Arranging shifts every node
 * of a part by that part's offset.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.adapter.{EdgeAdapter, MultiPartGraphAdapterSupport}
import com.dalvera.graph.util.Vector2d

import scala.collection.mutable

trait MultiPartForceLayoutAdapter[ID, NODE <: ForceLayoutNode[ID]]
  extends ForceLayoutAdapter[ID, NODE] {

  /**
    * Contains the for the each node its part id.
    * Node at index 'i' has assigned part id of 'partIds(i)'.
    */
  def partIds: IndexedSeq[Int]

  /**
    * Contains for each part its size.
    * Part at index 'i' has size of 'partSizes(i)'.
    */
  def partSizes: IndexedSeq[Int]

  def partCenters: IndexedSeq[Vector2d]

  def partCount: Int

  def updatePartCenters(): Unit

  def updatePartCentersMovedByUser(): Unit

  def calculatePartCenters(): IndexedSeq[Vector2d]

  def arrangeNodesByParts(maxWidth: Float, partSpacing: Float, descendingOrder: Boolean): Unit

  def defaultMaxWidth(layoutModel: LayoutModel, scale: Float): Float = {
    val zeroForceDistance = scaleUnit * layoutModel.force.zeroForceDist(scale)
    // Width grows with the square root of the node count, so 100 nodes with a scaled zero-force
    // distance of 2 give 10 * 2 * 0.75 = 15.
    Math.sqrt(nodeCount).toFloat * zeroForceDistance * 0.75f
  }

  def defaultPartSpacing(layoutModel: LayoutModel, scale: Float) : Float =
    scaleUnit * layoutModel.force.zeroForceDist(scale)
}

object MultiPartForceLayoutAdapter {
  def empty[ID, NODE <: ForceLayoutNode[ID]]: MultiPartForceLayoutAdapter[ID, NODE] = ForceLayoutAdapter.empty[ID, NODE].toMultiPart

  def from[ID, NODE <: ForceLayoutNode[ID]](adapter: ForceLayoutAdapter[ID, NODE]): MultiPartForceLayoutAdapter[ID, NODE] = new Impl[ID, NODE](adapter)

  final private class Impl[ID, NODE <: ForceLayoutNode[ID]](private val adapter: ForceLayoutAdapter[ID, NODE])
    extends MultiPartForceLayoutAdapter[ID, NODE] with MultiPartGraphAdapterSupport[ID, NODE] {

    @inline override def nodes: IndexedSeq[NODE] = adapter.nodes

    @inline override def edges: IndexedSeq[Seq[EdgeAdapter]] = adapter.edges

    @inline override def contains(id: ID): Boolean = adapter.contains(id)

    @inline override def indexOptionOf(id: ID): Option[Int] = adapter.indexOptionOf(id)

    @inline override def sumOfDegrees: Int = adapter.sumOfDegrees

    /**
     * Copied from the wrapped adapter at construction, so reassigning it here does not change the
     * wrapped adapter's value.
     */
    override var center: Vector2d = adapter.center

    override var scaleUnit: Float = adapter.scaleUnit

    /**
     * The scale unit stands in for the radius here instead of being delegated to the wrapped
     * adapter.
     */
    @inline override def averageNodeRadius: Float = scaleUnit

    /**
     * This must stay above the center initializer below, which reads partIds and partSizes during
     * construction.
     */
    override val (partIds, partSizes) = calculatePartIdPartSize()

    private var _partCenters: IndexedSeq[Vector2d] = calculatePartCenters(partIds, partSizes)

    override def partCenters: IndexedSeq[Vector2d] = _partCenters

    override def partCount: Int = partSizes.length

    override def updatePartCenters(): Unit = {
      _partCenters = calculatePartCenters(partIds, partSizes)
    }

    /**
     * Only parts that contain a selected node get a freshly computed center, and every other part
     * keeps its cached one.
     */
    override def updatePartCentersMovedByUser(): Unit = {
      val updatedParts = mutable.Set.empty[Int]

      var i = nodeCount - 1
      while (i >= 0) {
        val node: NODE = nodes(i)

        if (node.selected)
          updatedParts += partIds(i)

        i -= 1
      }
      // The zipWithIndex index is the part id, matching the entries collected in updatedParts.
      _partCenters = calculatePartCenters(partIds, partSizes).zipWithIndex.map {
        case (center, id) =>
          if(updatedParts.contains(id)) center else _partCenters(id)
      }
    }

    override def calculatePartCenters(): IndexedSeq[Vector2d] = calculatePartCenters(partIds, partSizes)

    override def arrangeNodesByParts(maxWidth: Float, partSpacing: Float, descendingOrder: Boolean): Unit = {
      // With no parts the cache may be empty, and reading _partCenters(0) below would fail.
      if (partCount <= 1) return

      val (centers, arrangedCenters) = calculateArrangedPartCenters(_partCenters(0), partIds, partSizes, maxWidth, partSpacing, descendingOrder)
      // The offset is arranged minus current, so center (3,4) arranged to (10,0) moves its nodes
      // by (7,-4).
      val moves = centers.zip(arrangedCenters).map {
        case (c, a) => Vector2d(a.x - c.x, a.y - c.y)
      }

      var i = nodeCount - 1
      while (i >= 0) {
        val node: NODE = nodes(i)
        val move: Vector2d = moves(partIds(i))

        node.x += move.x
        node.y += move.y

        i -= 1
      }
      // The cache takes the arranged centers directly instead of recomputing them from the moved
      // nodes.
      _partCenters = arrangedCenters
    }

  }

}
