/*
 * Builds force-directed layouts that run a RungeKutta integrator, either as one layout over the
 * whole graph or as a partitioned layout that builds one single-part layout per part. Radii and
 * positions are divided by rescale before they reach the integrator and multiplied back when read,
 * so the integrator works in units of rescale, which defaults to the graph's average radius. A run
 * steps the integrator, records the iteration count and notifies listeners at a throttled rate.
 */
package com.dalvera.graph.layout.force.nocl

import com.dalvera.graph.layout._
import com.dalvera.graph.layout.force.{Force, ForceLayout, ForceLayoutPartitions, ForceLayoutSupport}

import scala.concurrent.ExecutionContext

object NoCLForceLayout {

  /**
   * Drives one integrator over a whole graph and exposes its positions, scale, gravity and
   * iteration count through ForceLayoutSupport.
   */
  private final class SinglePartImpl[ID](override val graph: Graph[ID],
                                         override protected val initialPos: Float2Seq,
                                         initialScale: Float,
                                         initialGravity: Float,
                                         override val force: Force,
                                         params: RungeKutta.Params,
                                         rescale: Float)
                                        (implicit callbackContext: ExecutionContext) extends ForceLayoutSupport[ID] {

    private val invRescale = 1f/rescale
    /**
     * Inputs enter integrator units here: with rescale 4, a radius of 8 becomes 2 and a position
     * (20, 12) becomes (5, 3).
     */
    private val integrator = new RungeKutta(graph.radiusScaled(invRescale),
      initialPos.scaled(invRescale), initialScale, force, params)

    /**
     * Midpoint of the starting bounding box in integrator units, computed once and passed
     * unchanged to every step; x from -2 to 6 gives cx 2. An empty graph makes min throw here, at
     * construction.
     */
    private val centerScaled: (Float, Float) = {
      val pos = integrator.pos
      val cx: Float = (pos.map(_._1).min + pos.map(_._1).max) / 2f
      val cy: Float = (pos.map(_._2).min + pos.map(_._2).max) / 2f
      (cx, cy)
    }

    // Live view of the integrator's positions, scaled back by rescale
    private val posNoScale = new IndexedSeq[(Float, Float)] {
      // Coordinates are multiplied by rescale on each read rather than stored, so readers get
      // graph units.
      private val xs = integrator.pos.x
      private val ys = integrator.pos.y
      val length: Int = graph.nodeCount
      def apply(idx: Int): (Float, Float) = (rescale*xs(idx), rescale*ys(idx))
    }

    // The position view is registered before scale, gravity and the listener context, so the
    // layout can report positions from the start.
    _pos.set(posNoScale)
    setScale(initialScale)
    setGravity(initialGravity)
    setListenerExecContext(callbackContext)

    /**
     * A run that ended by convergence is reset so a later call can run again; the loop continues
     * from the current iteration, so maxIterations caps the total count rather than the steps
     * taken by this call.
     */
    override def runInternal(maxIterations: Int, useIntermediatePos: Boolean): Unit = {
      if (integrator.completed)
        integrator.resetState()

      val startTime = System.nanoTime()
      // Minimum gap in nanoseconds between listener calls: a rate of 10 gives 100,000,000. A rate
      // of 0 gives Infinity, which toLong turns into Long.MaxValue, so no calls are made inside
      // the loop.
      val callbackTimePeriod = (1e9 / listenerRate).toLong

      var cur = iteration
      var lastCallbackTime = startTime
      while (cur < maxIterations && !cancelled && !integrator.completed) {
        integrator.integrate(scale, gravity, centerScaled, isNoOverlap)
        cur += 1
        setIteration(cur)

        val curTime = System.nanoTime()
        // The first call comes only after a full period has passed since the run began, and later
        // calls come at most once per period.
        val isCallbackNeed = if (curTime - lastCallbackTime >= callbackTimePeriod) {
          lastCallbackTime = curTime
          true
        } else false

        if (isCallbackNeed)
          callListeners(false, maxIterations, useIntermediatePos)
      }
    }

    override def toString(): String = s"$integrator"
  }

  /**
   * Holds the shared parameters and passes them to every part; the integration itself happens in
   * the part layouts it creates.
   */
  private final class MultiPartImpl[ID](override val graph: Graph[ID],
                                        override protected val initialPos: Float2Seq,
                                        initialScale: Float,
                                        initialGravity: Float,
                                        override val force: Force,
                                        params: RungeKutta.Params,
                                        rescale: Float)
                                       (implicit callbackContext: ExecutionContext) extends ForceLayoutPartitions[ID] {
    setScale(initialScale)
    setGravity(initialGravity)
    setListenerExecContext(callbackContext)

    /**
     * Each part gets its own single-part layout built from the initial scale and gravity and the
     * same force, params and rescale.
     */
    override def createPartLayout(partGraph: Graph[ID], partPosition: Float2Seq): ForceLayout[ID] =
      singlePart(partGraph, partPosition, initialScale, initialGravity, force, params, rescale)

  }

  def apply[ID](graph: Graph[ID],
                initialPos: Float2Seq,
                initialScale: Float,
                initialGravity: Float,
                partition: Boolean,
                force: Force,
                params: RungeKutta.Params)
               (implicit callbackContext: ExecutionContext): ForceLayout[ID] =
    // Same as the full overload, with rescale set to the graph's average radius.
    apply(graph, initialPos, initialScale, initialGravity, partition, force, params, graph.averageRadius)

  def apply[ID](graph: Graph[ID],
                initialPos: Float2Seq,
                initialScale: Float,
                initialGravity: Float,
                partition: Boolean,
                force: Force,
                params: RungeKutta.Params,
                rescale: Float)
               (implicit callbackContext: ExecutionContext): ForceLayout[ID] =
    // The partition flag alone chooses between one layout per part and one layout for the whole
    // graph.
    if (partition)
      multiParts(graph, initialPos, initialScale, initialGravity, force, params, rescale)
    else
      singlePart(graph, initialPos, initialScale, initialGravity, force, params, rescale)

  def singlePart[ID](graph: Graph[ID],
                     initialPos: Float2Seq,
                     initialScale: Float,
                     initialGravity: Float,
                     force: Force,
                     params: RungeKutta.Params)
                    (implicit callbackContext: ExecutionContext): ForceLayout[ID] =
    // Uses the graph's average radius as rescale.
    singlePart(graph, initialPos, initialScale, initialGravity, force, params, graph.averageRadius)

  def singlePart[ID](graph: Graph[ID],
                     initialPos: Float2Seq,
                     initialScale: Float,
                     initialGravity: Float,
                     force: Force,
                     params: RungeKutta.Params,
                     rescale: Float)
                    (implicit callbackContext: ExecutionContext): ForceLayout[ID] =
    new SinglePartImpl[ID](graph, initialPos, initialScale, initialGravity, force, params, rescale)

  def multiParts[ID](graph: Graph[ID],
                     initialPos: Float2Seq,
                     initialScale: Float,
                     initialGravity: Float,
                     force: Force,
                     params: RungeKutta.Params)
                    (implicit callbackContext: ExecutionContext): ForceLayoutPartitions[ID] =
    // Uses the graph's average radius as rescale.
    multiParts(graph, initialPos, initialScale, initialGravity, force, params, graph.averageRadius)

  def multiParts[ID](graph: Graph[ID],
                     initialPos: Float2Seq,
                     initialScale: Float,
                     initialGravity: Float,
                     force: Force,
                     params: RungeKutta.Params,
                     rescale: Float)
                    (implicit callbackContext: ExecutionContext): ForceLayoutPartitions[ID] =
    new MultiPartImpl[ID](graph, initialPos, initialScale, initialGravity, force, params, rescale)

}
