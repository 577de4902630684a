/*
 * Declares the per-node layout data and the adapter trait that a force layout reads graphs
 * through. The adapter adds a scale unit and a center, which `randomizePosition` uses to scatter
 * nodes around the center, and it can be turned into a multi-part adapter. A single shared empty
 * adapter is reused for every type pair.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.adapter
import com.dalvera.graph.util.Vector2d

import scala.util.Random

trait ForceLayoutNodeData {
  var vx, vy, speedLimit, step: Float

  def isValid: Boolean
  override def toString: String = s"NodeLayoutData(v: ($vx, $vy), h: ${step})"
}

trait ForceLayoutNode [ID] extends adapter.NodeAdapter [ID] {
  def data: ForceLayoutNodeData
}

trait ForceLayoutAdapter [ID, NODE <: ForceLayoutNode [ID]] extends adapter.GraphAdapter [ID, NODE]{
  var scaleUnit: Float
  var center: Vector2d

  def updateCenter (): Unit =
    center = calculateBaryCenter

  def randomizePosition (scale: Float): Unit = {
    val Vector2d (cx, cy) = center
    val averageRadius: Float = scaleUnit
    // Square side grows with the square root of the node count; for 100 nodes, `scaleUnit` 1 and
    // `scale` 1 it is 10 × 1 × 4 × 1 = 40.
    val width: Float = math.sqrt (nodeCount).toFloat * averageRadius * 4 * scale

    // Walks indices from last to first; with no nodes the range is empty and nothing moves.
    for (i <- nodeCount - 1 to 0 by -1) {
      val node = nodes (i)
      // `nextFloat` minus 0.5 lies in [-0.5, 0.5), so each coordinate falls within half the width
      // of the center.
      node.x = cx + width * (Random.nextFloat () - 0.5f)
      node.y = cy + width * (Random.nextFloat () - 0.5f)
    }
  }

  def toMultiPart: MultiPartForceLayoutAdapter [ID, NODE] =
    MultiPartForceLayoutAdapter.from (this)
}

object ForceLayoutAdapter {
  /**
   * One `Empty` instance is cast to every type pair; the cast is unchecked because of erasure, and
   * it holds no nodes.
   */
  def empty [ID, NODE <: ForceLayoutNode [ID]]: ForceLayoutAdapter [ID, NODE] = Empty.asInstanceOf [ForceLayoutAdapter [ID, NODE]]

  private object Empty extends ForceLayoutAdapter [Int, ForceLayoutNode [Int]] {
    override def nodes = IndexedSeq.empty
    override def edges = IndexedSeq.empty
    override def sumOfDegrees = 0

    override def contains (id: Int) = false
    override def indexOptionOf (id: Int) = None

    override var scaleUnit: Float = 1f
    override var center: Vector2d = Vector2d.zero
  }
}
