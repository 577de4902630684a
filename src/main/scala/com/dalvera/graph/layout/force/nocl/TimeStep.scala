/*
 * Chooses per-node integration time steps. LocalAdaptiveStep derives them from how each node's
 * velocity changed between two steps. It keeps one global speed factor across calls and moves it
 * toward a target set by total traction over total swing, with a capped rise. It then shrinks each
 * node's step by that node's own swing. The timeStep array first holds the swings as scratch and
 * is then overwritten with the steps.
 */
package com.dalvera.graph.layout.force.nocl

import com.dalvera.graph.layout._

trait TimeStep {
  def initialTimeStep(defaultTimeStep: Float): Float
  def timeStep: Array[Float]
  def updateTimeStep(defaultTimeStep: Float, jitterTolerance: Float, oldVel: Float2Seq, vel: Float2Seq): Unit
}

trait LocalAdaptiveStep extends TimeStep {
  protected final val maxGlobalRise: Float = LocalAdaptiveStep.maxGlobalRise
  protected final val minGlobalStep: Float = LocalAdaptiveStep.minGlobalStep
  protected final val maxGlobalStep: Float = LocalAdaptiveStep.maxGlobalStep
  
  /**
   * Mutable across calls; resetGlobalStep restores the starting value 0.5.
   */
  private var _globalStep: Float = LocalAdaptiveStep.initialGlobalStep

  def globalStep: Float = _globalStep
  def resetGlobalStep(): Unit = _globalStep = LocalAdaptiveStep.initialGlobalStep
  
  /**
   * Example: a default of 1.0 gives 0.5 * 1.0 * 0.5 = 0.25.
   */
  def initialTimeStep(defaultTimeStep: Float): Float = LocalAdaptiveStep.initialGlobalStep * defaultTimeStep * 0.5f

  @inline def nodeWeights: IndexedSeq[Float]

  @noinline override def updateTimeStep(defaultTimeStep: Float, jitterTolerance: Float, oldVel: Float2Seq, vel: Float2Seq): Unit = {
    require(oldVel.length == timeStep.length && vel.length == timeStep.length)
    val (ovx, ovy) = (oldVel.x, oldVel.y)
    val (vx, vy) = (vel.x, vel.y)

    def totalSwingTraction() = {
      def loop(start: Int, swingSum0: Float, tractionSum0: Float): (Float, Float) = {
        var (i, swingSum, tractionSum) = (start, swingSum0, tractionSum0)
        while (i >= 0) {
          val (vx0, vy0) = (ovx(i), ovy(i))
          val (vx1, vy1) = (vx(i), vy(i))
          val weight = nodeWeights(i)
          val weight2 = weight * weight
          // Swing measures how much the velocity changed and traction how much it kept its
          // direction; both are scaled by the squared node weight. Swing is parked in timeStep for
          // updateStep to read.
          val swing = weight2 * Float2Math.norm(vx0 - vx1, vy0 - vy1)
          timeStep(i) = swing
          val traction = weight2 * Float2Math.norm(vx0 + vx1, vy0 + vy1)
          tractionSum += traction
          swingSum += swing
          i -= 1
        }
        (swingSum, tractionSum * 0.5f)
      }
      loop(timeStep.length - 1, 0f, 0f)
    }

    def computeGlobalSpeed(totalSwing: Float, totalTraction: Float): Float = {
      val tinyValue = 0.0001f

      // This is like a maximum acceleration limit
      val maxRise = minGlobalStep + maxGlobalRise * _globalStep
      val target = jitterTolerance * totalTraction / (totalSwing + tinyValue)
      val speedRise = target - _globalStep

      // Rises are capped but falls are not, and the result never exceeds maxGlobalStep. Example: a
      // global step of 0.5 gives maxRise 0.175, so a target of 1.0 lifts it only to 0.675.
      math.min(maxGlobalStep, _globalStep + math.min(speedRise, maxRise))
    }

    // Reads the swings stored in timeStep by totalSwingTraction and uses the freshly updated
    // _globalStep, so it must run last.
    def updateStep(start: Int) = {
      var i = start
      while (i >= 0) {
        val swing = timeStep(i)
        // Example: default 1, global 0.5 and swing 4 give 0.5 / (1 + 0.5 * 2) = 0.25.
        timeStep(i) = defaultTimeStep * _globalStep / (1.0f + _globalStep * math.sqrt(swing).toFloat)
        i -= 1
      }
    }

    // compute total swing and traction
    val (totalSwing, totalTraction) = totalSwingTraction()

    // compute global node speed
    _globalStep = computeGlobalSpeed(totalSwing, totalTraction)

    // update adaptive time step
    updateStep(timeStep.length - 1)
  }
}

object LocalAdaptiveStep {
  def initialGlobalStep: Float = 0.5f
  def minGlobalStep: Float = 0.05f
  def maxGlobalRise: Float = 0.25f
  def maxGlobalStep: Float = 2.0f
}
