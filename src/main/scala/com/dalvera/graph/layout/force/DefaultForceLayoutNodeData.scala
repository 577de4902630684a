/*
 * Holds a node's velocity, speed limit and step in one four-float array behind final accessors;
 * the node counts as valid only while its step is positive.
 */
package com.dalvera.graph.layout.force

class DefaultForceLayoutNodeData extends ForceLayoutNodeData {

  final private val data = new Array[Float](4)

  /**
   * A new array is zero-filled, so a fresh node starts invalid.
   */
  override final def isValid: Boolean = step > 0.0f

  override final def vx: Float = data(0)
  override final def vx_=(value: Float): Unit = data(0) = value

  override final def vy: Float = data(1)
  override final def vy_=(value: Float): Unit = data(1) = value

  override final def speedLimit: Float = data(2)
  override final def speedLimit_=(value: Float): Unit = data(2) = value

  override final def step: Float = data(3)
  override final def step_=(value: Float): Unit = data(3) = value
}

object DefaultForceLayoutNodeData {
  def apply() = new DefaultForceLayoutNodeData
}
