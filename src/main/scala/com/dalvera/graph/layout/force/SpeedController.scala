/*
 * Gives a node's speed cap as a floor plus a multiple of its current speed, never above a ceiling.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.util.Vector2d

case class SpeedController(minSpeedLimit: Float, maxSpeed: Float, maxSpeedRise: Float) {
  /**
   * The limit grows with current speed: Normal at speed 2 gives min(5, 0.05 + 3) = 3.05.
   */
  def speedLimit(vx: Float, vy: Float): Float = math.min(maxSpeed, minSpeedLimit + Vector2d.norm(vx, vy) * maxSpeedRise)
}

object SpeedController {
  def apply(isNoOverlap: Boolean): SpeedController = if (isNoOverlap) NoOverlap else Normal

  object Normal extends SpeedController(0.05f, 5f, 1.5f)

  /**
   * Every parameter is lower than in Normal, so limits stay tighter when overlap is disallowed.
   */
  object NoOverlap extends SpeedController(0.01f, 1f, 1.2f)

  val initialSpeedLimit = 0.5f
}
