/*
 * Packs a force-layout graph into flat direct NIO buffers: per-node radius, weight, drag weight
 * and optional part id, plus an adjacency list kept as per-node offsets into parallel neighbor and
 * weight arrays. Companion factories allocate buffers sized through CLNodeNodeForce and
 * CLEdgeForce. The store methods refill buffers that already exist, so a caller can test
 * enoughCapacity and reuse them. Unused tail slots are padded with zero, or -1 for part ids.
 * LayoutData.apply builds the edge data on a background future while the node data is built on the
 * calling thread, then blocks until both are done.
 */
package com.dalvera.graph.layout.force

import java.nio.{Buffer, FloatBuffer, IntBuffer}

import com.dalvera.graph.adapter.{GraphAdapter, NodeAdapter}
import org.lwjgl.BufferUtils

import scala.concurrent._
import ExecutionContext.Implicits.global
import com.dalvera.graph.util.NioBufferUtil.Implicits._

object BufferUtil {
  /**
   * Writes value into [start, end) and leaves both position and limit at end. The limit is set
   * first so that position(start) is checked against the new limit; a start greater than end
   * throws IllegalArgumentException.
   */
  def fillBuffer(buffer : FloatBuffer, value : Float, start : Int, end : Int): Unit = {
    buffer.limit(end).position(start)

    while ( buffer.hasRemaining )
      buffer put value
  }

  /**
   * Fills only from the current position up to the current limit, so the caller must set those
   * first.
   */
  def fillBuffer(buffer : FloatBuffer, value : Float): Unit = {
    while ( buffer.hasRemaining )
      buffer put value
  }

  def fillBuffer(buffer : IntBuffer, value : Int, start : Int, end : Int): Unit = {
    buffer.limit(end).position(start)

    while ( buffer.hasRemaining )
      buffer put value
  }

  def fillBuffer(buffer : IntBuffer, value : Int): Unit = {
    while ( buffer.hasRemaining )
      buffer put value
  }
}

import BufferUtil._

/**
 * Subclasses supply the four buffers. nodeCount and isMultiPart change only through store and
 * describe what the last store wrote.
 */
protected trait LayoutNodeData {
  private var _nodeCount = 0
  private var _multiPart = false

  def radius : FloatBuffer
  def weight : FloatBuffer
  def dragWeight : FloatBuffer
  def partId : IntBuffer

  def nodeCount = _nodeCount
  def isMultiPart = _multiPart

  def enoughCapacity(nodeCount : Int): Boolean

  /**
   * Dispatches on the adapter's runtime type. A multi-part adapter also gets part ids written and
   * marks the data multi-part; any other adapter leaves partId as it was. The type arguments are
   * erased, so the match checks only the adapter class.
   */
  def store[ ID, NODE <: ForceLayoutNode[ID]](adapter : ForceLayoutAdapter[ID, NODE]) = {
    import LayoutNodeData._

    _nodeCount = adapter.nodeCount

    adapter match {
      case a : MultiPartForceLayoutAdapter[ID, NODE] =>
        storeNodeData(a, radius, weight, dragWeight, partId)
        _multiPart = true

      case a =>
        storeNodeData(a, radius, weight, dragWeight)
        _multiPart = false
    }
  }

  def mkString(maxItems : Int = 5) = {
    // Appends "..." when the buffer holds more slots than maxItems, since the printout may then be
    // cut short.
    def etc(x : Buffer) = if ( x.capacity > maxItems ) "..." else ""

    s"LayoutNodeData(nodeCount: $nodeCount, " +
      s"radius: ${ radius.mkString(maxItems) }${etc(radius)}, " +
      s"weight: ${ weight.mkString(maxItems) }${etc(weight)}, " +
      s"dragWeight: ${ dragWeight.mkString(maxItems) }${etc(dragWeight)}, " +
      (if (isMultiPart) s"partId: ${ partId.mkString(maxItems) }${etc(partId)}" else "no part") + ", " +
    ")"
  }

  override def toString = mkString()
}

protected object LayoutNodeData {

  import CLNodeNodeForce._

  /**
   * Zero-capacity buffers, and enoughCapacity is always false, so any capacity check against this
   * value leads to a fresh allocation.
   */
  object empty extends LayoutNodeData {
    override val radius = BufferUtils createFloatBuffer(0)
    override val weight = BufferUtils createFloatBuffer(0)
    override val dragWeight = BufferUtils createFloatBuffer(0)
    override val partId = BufferUtils createIntBuffer(0)

    override def enoughCapacity(nodeCount : Int) = false
  }

  def nodeIntBuffer(nodeCount: Int) =
    BufferUtils createIntBuffer bufferSize(nodeCount)

  def nodeFloatBuffer(nodeCount: Int): FloatBuffer =
    BufferUtils createFloatBuffer bufferSize(nodeCount)

  /**
   * Uses relative puts, so the returned buffer's position is left after the last value and is not
   * rewound.
   */
  def nodeFloatBuffer(nodes: Float*): FloatBuffer = {
    val buff = nodeFloatBuffer(nodes.size)

    for ( i <- nodes.iterator ) buff put i

    buff
  }

  /**
   * Gives two floats per node slot, for interleaved x, y pairs as written by the varargs overload
   * below.
   */
  def nodeFloatBuffer2(nodeCount: Int): FloatBuffer =
    BufferUtils createFloatBuffer (bufferSize(nodeCount) * 2)

  def nodeFloatBuffer2(nodes: (Float, Float)*): FloatBuffer = {
    val buff = nodeFloatBuffer2(nodes.size)

    for ( (x, y) <- nodes.iterator ) buff put x put y

    buff
  }

  def allocate(size: Int): LayoutNodeData = new LayoutNodeData {
    val partId = nodeIntBuffer(size)

    val radius = nodeFloatBuffer(size)
    val weight = nodeFloatBuffer(size)
    val dragWeight = nodeFloatBuffer(size)

    // Compares against radius only; all four node buffers are allocated with the same size.
    override def enoughCapacity(nodeCount: Int) =
      nodeCount <= radius.capacity
  }

  def apply[ ID, NODE <: ForceLayoutNode[ID] ](adapter: ForceLayoutAdapter[ID, NODE]) = {
    val data = allocate(adapter.nodeCount)

    adapter match {
      case a : MultiPartForceLayoutAdapter[ID, NODE] =>
        storeNodeData(a, data.radius, data.weight, data.dragWeight, data.partId)

      case a =>
        storeNodeData(a, data.radius, data.weight, data.dragWeight)
    }

    data
  }

  def storeNodeData[ ID, NODE <: ForceLayoutNode[ID] ](
      adapter: ForceLayoutAdapter[ID, NODE],
      radius: FloatBuffer,
      weight: FloatBuffer,
      dragWeight: FloatBuffer
  ): Unit = {
    val nodeCount = adapter.nodeCount

    // Throws IllegalArgumentException when any of the three buffers is smaller than nodeCount.
    require(radius.capacity >= nodeCount && weight.capacity >= nodeCount && dragWeight.capacity >= nodeCount)

    val nodes = adapter.nodes
    // Radii are stored in scale units: with scaleUnit 2, a node radius of 10 is stored as 5.
    val invScaleUnit = 1f / adapter.scaleUnit

    var i = 0

    while (i < nodeCount) {
      val node = nodes(i)
      // Absolute puts leave the buffer position alone; only the padding below moves it.
      radius put (i, node.radius * invScaleUnit)

      val deg = adapter degree i
      // Isolated nodes get 1 for both values, which also keeps the division by deg away from zero.
      // Example: degree 4 with neighbor degrees summing to 8 gives weight 2 and dragWeight sqrt(4
      // + 0.5*8/4) = sqrt(5) ≈ 2.24.
      if (deg > 0) {
        weight put(i, math sqrt deg toFloat)
        val sumDegreeOfNeighbor = adapter neighborsOf i map { nb => adapter degree nb.index } sum

        dragWeight.put(i, math.sqrt(deg + .5 * sumDegreeOfNeighbor / deg).toFloat)
      } else {
        weight.put(i, 1f)
        dragWeight.put(i, 1f)
      }

      i += 1
    }

    // Zeroes the slots from nodeCount to capacity so that values from an earlier, larger graph do
    // not linger. Afterwards each buffer's position and limit equal its capacity.
    fillBuffer(radius, 0f, nodeCount, radius.capacity)
    fillBuffer(weight, 0f, nodeCount, weight.capacity)
    fillBuffer(dragWeight, 0f, nodeCount, dragWeight.capacity)

  }

  def storeNodeData[ ID, NODE <: ForceLayoutNode[ID] ](
      adapter: MultiPartForceLayoutAdapter[ID, NODE],
      radius: FloatBuffer,
      weight: FloatBuffer,
      dragWeight: FloatBuffer,
      partId: IntBuffer
  ) {
    // The require inside covers only the three float buffers. partId must still hold nodeCount
    // entries, or an absolute put past its limit throws IndexOutOfBoundsException.
    storeNodeData(adapter, radius, weight, dragWeight)

    val nodeCount = adapter.nodeCount
    var i = 0

    while (i < nodeCount) {
      partId put (i, adapter.partIds(i))
      i += 1
    }

    // -1 marks slots that belong to no node.
    fillBuffer(partId, -1, nodeCount, partId.capacity)
  }
}

/**
 * The entries for node i sit in neighbors and weights from offsets(i) up to the next offset.
 * Offset slots after the last node hold the total entry count.
 */
trait LayoutEdgeData {
  def offsets : IntBuffer

  def neighbors : IntBuffer

  def weights : FloatBuffer

  def enoughCapacity(nodeCount : Int, edgeCount2 : Int): Boolean

  private var _nodeCount = 0
  private var _edgeCount2 = 0

  def nodeCount = _nodeCount
  def edgeCount2 = _edgeCount2

  def store[ID, NODE <: NodeAdapter[ID]](adapter : GraphAdapter[ID, NODE], edgeWeighter : (Float => Float)) = {
    _nodeCount = adapter.nodeCount
    _edgeCount2 = LayoutEdgeData.store(adapter, edgeWeighter, offsets, neighbors, weights)
  }

  def mkString(maxItems : Int = 5) = {
    def etc(x : Buffer) = if ( x.capacity > maxItems ) "..." else ""

    s"LayoutEdgeData(nodeCount: $nodeCount, " +
      s"edgeCount2: $edgeCount2, " +
      s"offsets: ${ offsets.mkString(maxItems, ", ") }${etc(offsets)}, " +
      s"neighbors: ${ neighbors.mkString(maxItems, ", ") }${etc(neighbors)}, " +
      s"weights: ${ weights.mkString(maxItems, ", ") }${etc(weights)}, " +
    ")"
  }

  override def toString = mkString()
}

object LayoutEdgeData {
  def allocate(size : Int, __edgeCount2 : Int) = new LayoutEdgeData {
    import CLEdgeForce._

    val offsets = BufferUtils.createIntBuffer(offsetBufferSize(size))
    val neighbors = BufferUtils.createIntBuffer(edgeBufferSize(__edgeCount2))
    // Sized from neighbors so that the two arrays stay parallel, index for index.
    val weights = BufferUtils.createFloatBuffer(neighbors.capacity)

    override def enoughCapacity(nodeCount : Int, edgeCount2 : Int) =
      offsetBufferSize(nodeCount) <= offsets.capacity && edgeBufferSize(edgeCount2) <= neighbors.capacity
  }

  def apply[ID, NODE <: NodeAdapter[ID]](
      adapter : GraphAdapter[ID, NODE],
      edgeWeighter : (Float => Float)
  ) = {
    val data = allocate(adapter.nodeCount, adapter.sumOfDegrees)
    data.store(adapter, edgeWeighter)

    data
  }

  def store[ID, NODE <: NodeAdapter[ID]](
      adapter : GraphAdapter[ID, NODE],
      edgeWeighter : (Float => Float),
      offsets : IntBuffer,
      neighbors : IntBuffer,
      weights : FloatBuffer
  ): Int = {
    import CLEdgeForce._

    require(
      offsetBufferSize(adapter.nodeCount) <= offsets.capacity
        && CLEdgeForce.edgeBufferSize(adapter.sumOfDegrees) <= neighbors.capacity
        && CLEdgeForce.edgeBufferSize(adapter.sumOfDegrees) <= weights.capacity
    )

    // clear resets position to 0 and limit to capacity. This is needed because the padding from a
    // previous store left the limit at the padded end.
    offsets.clear()
    weights.clear()
    neighbors.clear()

    val nodeCount = adapter.nodeCount
    val edgesSeq = adapter.edges

    // offsets.position doubles as the node index, because each pass puts exactly one offset.
    while (offsets.position < nodeCount) {
      val edges = edgesSeq(offsets.position)

      // A node's offset is the number of entries written before it; neighbors and weights advance
      // together.
      offsets.put(weights.position)

      val iter = edges.iterator

      while (iter.hasNext) {
        val e = iter.next()

        neighbors.put(e.neighbor)
        weights.put(edgeWeighter(e.weight))
      }
    }

    // Example: node 0 linked to 1 and 2, node 1 to 0, node 2 to 0 gives offsets 0, 2, 3, neighbors
    // 1, 2, 0, 0 and an edgeCount of 4.
    val edgeCount = weights.position
    val edgeBufferSize = CLEdgeForce.edgeBufferSize(edgeCount)

    // Every offset slot after the last node gets edgeCount, so the last node's range ends at the
    // total.
    while (offsets.hasRemaining)
      offsets.put(edgeCount)

    // Pads only up to edgeBufferSize(edgeCount), not to capacity, and leaves the limit there.
    fillBuffer(neighbors, 0, neighbors.position, edgeBufferSize)
    fillBuffer(weights, 0f, weights.position, edgeBufferSize)

    edgeCount
  }

  object empty extends LayoutEdgeData {
    /**
     * Being a def, each access builds a new one-slot buffer holding 0, with its position already
     * at 1.
     */
    override def offsets = BufferUtils createIntBuffer 1 put 0
    override def neighbors = BufferUtils createIntBuffer 0
    override def weights = BufferUtils createFloatBuffer 0

    override def enoughCapacity(nodeCount : Int, edgeCount2 : Int) = false
  }
}

protected case class LayoutData(nodes : LayoutNodeData, edges : LayoutEdgeData) {
  override def toString = s"LayoutData($nodes, $edges)"
}

protected object LayoutData {
  val empty = new LayoutData(LayoutNodeData.empty, LayoutEdgeData.empty)

  def apply[ID, NODE <: ForceLayoutNode[ID]](adapter : ForceLayoutAdapter[ID, NODE], edgeWeighter : Float => Float): LayoutData = {
    // The future runs on the global execution context, so the adapter is read from two threads at
    // once. Await.result rethrows any failure from the edge build and waits with no timeout.
    val edgeDataFuture = Future {
      LayoutEdgeData(adapter, edgeWeighter)
    }

    val nodeData = LayoutNodeData(adapter)

    new LayoutData(
      nodes = nodeData,
      edges = Await result(edgeDataFuture, duration.Duration.Inf)
    )
  }
}
