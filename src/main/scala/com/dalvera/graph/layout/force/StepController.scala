/*
 * Sets step sizes: the global step moves toward tolerance times traction over swing, rising by a
 * bounded amount but falling freely down to the floor, and each node's step shrinks as its swing
 * grows.
 */
package com.dalvera.graph.layout.force

object StepController {

  private val minGlobalStep = 0.05f
  private val maxGlobalRise = 0.25f
  private val maxGlobalStep = 2.0f
  private val defaultStep = 2.0f
  val initialGlobalStep = 0.5f
  val initialTimeStep = initialGlobalStep * defaultStep * 0.5f

  def globalStepUpdated(globalStep: Float, jitterTolerance: Float, totalSwing: Float, totalTraction: Float): Float = {
    val tinyValue = 0.0001f
    // At globalStep 0.5, growth per call is capped at 0.05 + 0.125 = 0.175.
    val maxRise = minGlobalStep + maxGlobalRise * globalStep
    // tinyValue keeps the division finite when totalSwing is zero.
    val target = jitterTolerance * totalTraction / (totalSwing + tinyValue)
    val speedRise = target - globalStep
    math.max(minGlobalStep, math.min(maxGlobalStep, globalStep + math.min(speedRise, maxRise)))
  }

  /**
   * Swing 0 gives 2 * globalStep; globalStep 0.5 and swing 4 give 2 * 0.5 / (1 + 0.5 * 2) = 0.5.
   */
  def timeStep(globalStep: Float, swing: Float): Float = defaultStep * globalStep / (1f + globalStep * math.sqrt(swing).toFloat)

}
