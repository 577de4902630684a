/*
 * Lays out one graph on the GPU by driving a Runge-Kutta integrator on an OpenCL queue. Positions
 * and radii are divided by rescale before they reach the integrator, and they are multiplied back
 * when read through the exposed position view. runInternal keeps up to ten integration steps
 * queued ahead, each followed by a marker event. As each marker completes, it enqueues one more
 * step, advances the iteration count and fires listeners at a pace derived from the measured time
 * per iteration.
 */
package com.dalvera.graph.layout.force.lwjgl

import scala.collection.mutable
import scala.concurrent.ExecutionContext
import org.lwjgl.opencl._
import com.dalvera.graph.layout._
import com.dalvera.graph.layout.force._
import com.dalvera.graph.layout.force.nocl.RungeKutta
import com.dalvera.lwjgl.opencl._

final protected[lwjgl] class SinglePartImpl[ID](
    override val graph: Graph[ID],
    override val initialPos: Float2Seq,
    initialScale: Float,
    initialGravity: Float,
    override val force: Force,
    params: RungeKutta.Params,
    rescale: Float
)(implicit val clQueue: CLCommandQueue, callbackContext: ExecutionContext) extends CLForceLayout[ID] with ForceLayoutSupport[ID] {
  private val invRescale = 1f / rescale

  private val integrator = CLIntegrator.rungeKutta4(
    graph.radiusScaled(invRescale),
    initialPos.scaled(invRescale),
    force,
    params
  )(clQueue.getParent)

  // Center of the bounding box of the scaled initial positions
  private val centerScaled = {
    val pos = integrator.pos
    val cx = (pos.map(_._1).min + pos.map(_._1).max) / 2f
    val cy = (pos.map(_._2).min + pos.map(_._2).max) / 2f
    (cx, cy)
  }

  private val checkPeriod = 5
  private var isFirstRun = true

  // The view reads integrator positions on each access and scales them back. For example, a stored
  // (0.5, 1) with rescale 4 reads as (2, 4).
  _pos.set(new IndexedSeq[(Float, Float)] {
    private val pos = integrator.pos

    val length = graph.nodeCount
    def apply(idx: Int) = { val p = pos(idx); (rescale * p._1, rescale * p._2) }
  })

  setScale(initialScale)
  setGravity(initialGravity)

  setListenerExecContext(callbackContext)

  /**
   * The isReleased guard under the lock makes the integrator get released at most once, even when
   * release is called repeatedly.
   */
  override def release(): Unit = synchronized {
    if (!isReleased) {
      super.release()
      integrator.release()
    }
  }

  override def runInternal(maxIterations: Int, useIntermediatePos: Boolean): Unit = {

    // initialize needs the current scale and runs only on the first run. Later runs reset the
    // integrator only if it had converged.
    if (isFirstRun) {
      isFirstRun = false
      integrator.initialize(scale)
    } else if (integrator.completed) integrator.resetState()

    val startIteration = iteration
    val startTime = System.nanoTime

    val callbackTimePeriod = (1e9 / listenerRate).toLong
    var lastCallbackIter = 0
    val works = mutable.Queue[(Int, CLEvent, Boolean)]()

    // Queue up to ten steps ahead, capped by maxIterations, so the device keeps working while the
    // host waits on the first marker.
    val advancedCalls = Math.min(maxIterations, iteration + 10)
    (iteration + 1 to advancedCalls).foreach { queuedIteration =>

      val updatePosition = useIntermediatePos && (queuedIteration % 3 == 1)
      integrator.integrate(scale, gravity, centerScaled, isNoOverlap, false, updatePosition)
      works.enqueue((queuedIteration, clQueue.marker, updatePosition))

    }

    def nextCallbackIteration(completedIteration: Int): Int = {
      // For example, a listener rate of 10 gives a period of 100 ms. At 2 ms per iteration, the
      // next callback falls 50 iterations after the last one.
      val avgTimePerIter = (System.nanoTime() - startTime) / (completedIteration - startIteration)
      (lastCallbackIter + callbackTimePeriod / avgTimePerIter).toInt
    }

    while (works.nonEmpty) works.front match {
      case (_, event, _) if !event.isCompleted => event.waitForEvent()
      case (completedIteration, _, _) => {

        val lastIteration = works.last._1

        if (lastIteration < maxIterations && !cancelled && !integrator.completed) {
          val nextIteration = lastIteration + 1

          val isCallbackIteration = if (nextIteration >= nextCallbackIteration(completedIteration)) {
            lastCallbackIter = nextIteration
            true
          } else false

          // Convergence is tested only on every fifth step.
          val checkCompleted = nextIteration % checkPeriod == 0
          integrator.integrate(scale, gravity, centerScaled, isNoOverlap, checkCompleted, useIntermediatePos && isCallbackIteration)
          works.enqueue((nextIteration, clQueue.marker, isCallbackIteration))
        }

        val (i, event, isCallbackNeed) = works.dequeue
        event.release()
        // The recorded iteration stays one behind the completed step. The final setIteration after
        // reading positions closes that gap.
        if (i > startIteration + 1) setIteration(i - 1)
        if (isCallbackNeed) callListeners(false, maxIterations, useIntermediatePos)
      }
    }

    integrator.readPosition(true) // Last position always comes from GPU
    setIteration(iteration + 1)
  }
}
