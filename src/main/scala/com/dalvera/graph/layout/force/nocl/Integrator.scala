/*
 * Advances a force-directed graph layout in time with a fourth-order Runge-Kutta scheme over
 * per-node positions and velocities, and detects when the layout has settled. RungeKutta.integrate
 * runs four stages, and each asks ForceModel for accelerations at a trial position. It then
 * combines them into new positions and speed-capped velocities, recomputes per-node speed limits
 * and hands old and new velocities to the adaptive time-step logic. The largest displacement of
 * each step feeds StopCondition, whose completed flag is set once movement stays small for enough
 * consecutive steps. Scratch arrays carry stage results between the step methods, so the steps
 * must run in order.
 */
package com.dalvera.graph.layout.force.nocl

import java.util

import com.dalvera.graph.layout.{Float2Array, Float2Math, Float2Seq, Graph}
import com.dalvera.graph.layout.force.Force

/**
 * The move threshold depends only on graph size: below 64 nodes a step counts as quiet when its
 * largest move is under 0.05, otherwise under 0.25.
 */
object StopCondition {
  val minSerialSatisfactions = 30
  def maxMoveConstraint(nodeCount: Int) = if (nodeCount < 64) 0.05f else 0.25f
}

/**
  * Detects layout stabilization.
  */
trait StopCondition {

  def nodeCount: Int

  private var serialSatisfaction: Int = 0
  private var _completed: Boolean = false

  def completed: Boolean = _completed

  def resetStopCondition(): Unit = synchronized {
    serialSatisfaction = 0
    _completed = false
  }

  /**
   * Counts consecutive calls whose maxMove is under the threshold, and any call at or above it
   * resets the count. With 100 nodes, thirty straight moves under 0.25 set completed, and one
   * later move of 0.3 clears it again. Synchronized with resetStopCondition so the counter and
   * flag change together.
   */
  def check(maxMove: Float): Unit = synchronized {
    _completed = if (maxMove < StopCondition.maxMoveConstraint(nodeCount)) {
      serialSatisfaction += 1
      serialSatisfaction >= StopCondition.minSerialSatisfactions
    } else {
      serialSatisfaction = 0
      false
    }
  }
}

/**
  * Coordinate solver for differential equation d(x, v)/dt = f(x, v).
  */
trait Integrator {
  def pos: Float2Seq

  /**
    * Progress integral.
    *
    * @param scale Scale defines the distance between nodes.
    * @param gravity Value of gravity.
    * @param center Center point coordinates.
    * @param noOverlap Indicates whether nodes should repulse each other to prevent overlapping.
    */
  @noinline def integrate(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean): Unit

  def resetState(): Unit

  /**
   * Lets the cap grow with the node's current speed but never beyond maxSpeed. With minSpeedLimit
   * 0.05, maxSpeedRise 1.5 and maxSpeed 5, a speed of 2 gives 0.05 + 3 = 3.05, while a speed of 4
   * gives 6.05, cut to 5.
   */
  @inline final protected def nextSpeedLimit(minSpeedLimit: Float, maxSpeed: Float, maxSpeedRise: Float, vx: Float, vy: Float): Float = {
    val currentSpeed = Float2Math.norm(vx, vy)
    math.min(maxSpeed, minSpeedLimit + currentSpeed * maxSpeedRise)
  }

  /**
   * Keeps the direction and scales the vector down to length limit only when it is longer.
   * Velocity (3, 4) with limit 2.5 has speed 5, so it becomes (1.5, 2).
   */
  @inline final protected def limitSpeed(vx: Float, vy: Float, limit: Float) = {
    val speed = Float2Math.norm(vx, vy)
    if (speed <= limit) (vx, vy)
    else Float2Math.times(vx, vy, limit / speed)
  }
}

object RungeKutta {

  /**
   * Tuning for speed limiting and time-step adaptation; integrate's noOverlap flag picks the
   * overlap or noOverlap set on each call.
   */
  case class Param(minSpeedLimit: Float, maxSpeed: Float, maxSpeedRise: Float, jitterTolerance: Float)

  case class Params(overlap: Param, noOverlap: Param) {
    def param(isNoOverlap: Boolean): Param = if (isNoOverlap) noOverlap else overlap
  }

  def initialSpeedLimit = 1f
  def noOverlapIterations = 80

  def springElectricParams = Params(overlap = Param(0.05f, 5f, 1.5f, 0.9f), noOverlap = Param(0.01f, 1f, 1.2f, 0.4f))
  def poly15LogParams = Params(overlap = Param(0.05f, 5f, 1.5f, 0.8f), noOverlap = Param(0.01f, 1f, 1.2f, 0.4f))
  def poly20LogParams = Params(overlap = Param(0.05f, 5f, 1.5f, 1f), noOverlap = Param(0.01f, 1f, 1.2f, 0.4f))
  def fruchtermanReingoldParams = Params(overlap = Param(0.05f, 5f, 1.5f, 0.8f), noOverlap = Param(0.01f, 1f, 1.2f, 0.4f))

}

/**
  * Runge-Kutta 4th-order numerical integration method with adaptive time step.
  */
sealed class RungeKutta(graph: Graph[_], initialPos: Float2Seq, initialScale: Float, force: Force, params: RungeKutta.Params)
  extends Integrator with StopCondition with LocalAdaptiveStep {

  // Throws IllegalArgumentException when the number of starting positions differs from the node
  // count, since every per-node array below is sized by the graph.
  require(graph.nodeCount == initialPos.length)

  private val model = ForceModel(graph, force)
  /**
   * Each node keeps its own time step h, started from initialTimeStep of the force's default and
   * later changed by updateTimeStep.
   */
  override val timeStep: Array[Float] = {
    val step = initialTimeStep(force.defaultTimeStep)
    Array.fill[Float](graph.nodeCount)(step)
  }
  override def nodeCount = graph.nodeCount

  private[force] val state = new NodeStateArray(initialPos)
  /**
   * p0 and v0 snapshot the state at the start of a step, kv1 to kv4 hold the accelerations of the
   * four stages, and kp2 and kp3 hold the speed-limited midpoint velocities.
   */
  private[force] val p0, v0, kp2, kp3, kv1, kv2, kv3, kv4 = new Float2Array(graph.nodeCount)
  private[force] val speedLimit: Array[Float] = Array.fill(graph.nodeCount)(RungeKutta.initialSpeedLimit)

  // p0 starts equal to the initial positions before any step has run.
  state.pos.copyTo(p0)

  override def pos: Float2Seq = state.pos.readOnly

  override def nodeWeights: IndexedSeq[Float] = model.sqrtNodeWeights

  override def toString(): String = s"RungeKutta(${model.force})"

  /**
   * Zeros velocities and resets time steps, speed limits and the stop counter; positions are kept.
   */
  override def resetState(): Unit = {
    state.vel.fillZero()
    util.Arrays.fill(timeStep, force.defaultTimeStep)
    resetGlobalStep()
    util.Arrays.fill(speedLimit, RungeKutta.initialSpeedLimit)
    resetStopCondition()
  }

  /**
    * Progress through RK4 integral by one step.
    * @see [[Integrator.integrate]]
    */
  @noinline override def integrate(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean): Unit = {
    // Order matters: step1 snapshots the p0 and v0 that later stages add to, and each stage reads
    // the slope of the one before. The speed-limit and time-step updates read the velocities
    // written by step4.
    step1(scale, gravity, center, noOverlap)
    step2(scale, gravity, center, noOverlap)
    step3(scale, gravity, center, noOverlap)
    step4(scale, gravity, center, noOverlap)
    updateSpeedLimit(noOverlap)
    updateTimeStep(scale, noOverlap)
  }

  @inline protected[force] def step1(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean): Unit = {
    //k1 = h * f(xn, yn)
    state.pos.copyTo(p0)
    state.vel.copyTo(v0)
    // kv1 is the acceleration at the current positions; positions then move half a step along v0,
    // so step2 evaluates forces at the midpoint. Only positions change between stages, and
    // state.vel stays v0 until step4.
    model.accel(kv1, state.readOnly, scale, gravity, center, noOverlap)
    val px = state.pos.x
    val py = state.pos.y
    val p0x = p0.x
    val p0y = p0.y
    val v0x = v0.x
    val v0y = v0.y
    val timeStep = this.timeStep // cache array field
    var i = state.length - 1; while (i >= 0) {
      val h2 = 0.5f * timeStep(i)
      px(i) = p0x(i) + h2 * v0x(i)
      py(i) = p0y(i) + h2 * v0y(i)
      i -= 1
    }
  }

  @inline protected[force] def step2(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean): Unit = {
    //k2 = h * f(xn + k1/2, yn + k1/2)
    model.accel(kv2, state.readOnly, scale, gravity, center, noOverlap)
    val px = state.pos.x
    val py = state.pos.y
    val p0x = p0.x
    val p0y = p0.y
    val v0x = v0.x
    val v0y = v0.y
    val kv1x = kv1.x
    val kv1y = kv1.y
    val kp2x = kp2.x
    val kp2y = kp2.y
    val speedLimit = this.speedLimit // cache array field
    val timeStep = this.timeStep
    var i = state.length - 1; while (i >= 0) {
      val h2 = 0.5f * timeStep(i)
      val limit = speedLimit(i)
      // The midpoint velocity from the first slope, capped by the node's speed limit, is kept in
      // kp2, and positions move to p0 plus half a step along it.
      val vx = v0x(i) + h2 * kv1x(i)
      val vy = v0y(i) + h2 * kv1y(i)
      val (kp2x_, kp2y_) = limitSpeed(vx, vy, limit)
      kp2x(i) = kp2x_
      kp2y(i) = kp2y_
      px(i) = p0x(i) + h2 * kp2x_
      py(i) = p0y(i) + h2 * kp2y_
      i -= 1
    }
  }

  @inline protected[force] def step3(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean): Unit = {
    //k3 = h * f(xn + k2/2, yn + k2/2)
    model.accel(kv3, state.readOnly, scale, gravity, center, noOverlap)
    val px = state.pos.x
    val py = state.pos.y
    val p0x = p0.x
    val p0y = p0.y
    val v0x = v0.x
    val v0y = v0.y
    val kv2x = kv2.x
    val kv2y = kv2.y
    val kp3x = kp3.x
    val kp3y = kp3.y
    val speedLimit = this.speedLimit // cache array field
    val timeStep = this.timeStep
    var i = state.length - 1; while (i >= 0) {
      val h = timeStep(i)
      val limit = speedLimit(i)
      val h2 = 0.5f * h
      val vx = v0x(i) + h2 * kv2x(i)
      val vy = v0y(i) + h2 * kv2y(i)
      val (kp3x_, kp3y_) = limitSpeed(vx, vy, limit)
      kp3x(i) = kp3x_
      kp3y(i) = kp3y_
      // Unlike the earlier stages this uses the full step h, placing positions at the end-point
      // trial that step4 evaluates.
      px(i) = p0x(i) + h * kp3x_
      py(i) = p0y(i) + h * kp3y_
      i -= 1
    }
  }

  @inline protected[force] def step4(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean): Unit = {
    //k4 = h * f(xn + k3, yn + k3)
    model.accel(kv4, state.readOnly, scale, gravity, center, noOverlap)
    var maxMove = 0f
    val px = state.pos.x
    val py = state.pos.y
    val p0x = p0.x
    val p0y = p0.y
    val v0x = v0.x
    val v0y = v0.y
    val kv1x = kv1.x
    val kv1y = kv1.y
    val kv2x = kv2.x
    val kv2y = kv2.y
    val kv3x = kv3.x
    val kv3y = kv3.y
    val kv4x = kv4.x
    val kv4y = kv4.y
    val kp2x = kp2.x
    val kp2y = kp2.y
    val kp3x = kp3.x
    val kp3y = kp3.y
    val speedLimit = this.speedLimit // cache array field
    val timeStep = this.timeStep
    var i = state.length - 1; while (i >= 0) {
      val h = timeStep(i)
      val limit = speedLimit(i)
      val _v0x = v0x(i)
      val _v0y = v0y(i)
      val _kv3x = kv3x(i)
      val _kv3y = kv3y(i)
      val vx = _v0x + h * _kv3x
      val vy = _v0y + h * _kv3y
      val (kp4x, kp4y) = limitSpeed(vx, vy, limit)
      val p0xi = p0x(i)
      val p0yi = p0y(i)
      // Weighted sum of 1/6, 1/3, 1/3, 1/6 of the stage velocities, with v0 as the first slope and
      // the capped end velocity as the fourth. The result is added to p0, not to the trial
      // position left by step3.
      val dx = h * (1f/6 * (_v0x + kp4x) + 1f/3 * (kp2x(i) + kp3x(i)))
      val dy = h * (1f/6 * (_v0y + kp4y) + 1f/3 * (kp2y(i) + kp3y(i)))
      px(i) = p0xi + dx
      py(i) = p0yi + dy
      // The new velocity combines the four accelerations with the same weights and is capped
      // again, so no node leaves the step faster than its limit.
      val vix = _v0x + h * (1f/6 * (kv1x(i) + kv4x(i)) + 1f/3 * (kv2x(i) + _kv3x))
      val viy = _v0y + h * (1f/6 * (kv1y(i) + kv4y(i)) + 1f/3 * (kv2y(i) + _kv3y))
      val (vvx, vvy) = limitSpeed(vix, viy, limit)
      state.vel.update(i, vvx, vvy)
      // The length of each node's displacement, not its speed, feeds the stop condition, through
      // the largest value over all nodes.
      val move = Float2Math.norm(dx, dy)
      maxMove = math.max(maxMove, move)
      i -= 1
    }
    check(maxMove)
  }

  protected[force] def updateSpeedLimit(noOverlap: Boolean): Unit = {
    val p = params.param(noOverlap)
    val vx = state.vel.x
    val vy = state.vel.y
    val speedLimit = this.speedLimit
    var i = state.length - 1; while (i >= 0) {
      // Uses the velocities just written by step4, so the next step's cap follows each node's
      // current speed.
      speedLimit(i) = nextSpeedLimit(p.minSpeedLimit, p.maxSpeed, p.maxSpeedRise, vx(i), vy(i))
      i -= 1
    }
  }

  @inline protected[force] def updateTimeStep(scale: Float, noOverlap: Boolean): Unit = {
    val p = params.param(noOverlap)
    // Hands the adaptive step both v0, the velocities from before this step, and the new
    // velocities, with the jitter tolerance of the selected parameter set.
    updateTimeStep(force.defaultTimeStep, p.jitterTolerance, v0, state.vel)
  }

}
