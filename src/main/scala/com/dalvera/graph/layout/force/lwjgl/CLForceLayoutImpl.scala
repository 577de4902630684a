/*
 * Runs a force-directed layout on an OpenCL device with a fourth-order Runge-Kutta integrator for
 * up to maxIterations steps, and exposes the current positions and iteration through atomics. run
 * starts the work at most once. doInternal keeps several integration steps queued on the device,
 * each followed by a marker event, and drains them in order. As each step drains, it advances the
 * iteration counter and calls the optional listener on its own single thread. With noOverlap, an
 * ordinary phase runs first, then the integrator state is reset and a final overlap-avoiding phase
 * runs.
 */
package com.dalvera.graph.layout.force.lwjgl

import java.util.concurrent.Executors._
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicReference}

import com.dalvera.graph.layout.force.nocl.RungeKutta
import com.dalvera.graph.layout.force.{Force, ForceLayout}
import com.dalvera.lwjgl.opencl._
import com.dalvera.graph.layout.{Float2Seq, Graph}
import org.lwjgl.opencl.{CLCommandQueue, CLContext, CLEvent}

import scala.collection.mutable
import scala.concurrent.ExecutionContext.fromExecutorService
import scala.concurrent.{ExecutionContextExecutorService, Future}

final protected[lwjgl] class CLForceLayoutImpl(graph: Graph[_], initialPos: Float2Seq, force: Force, param: Boolean => RungeKutta.Param, useIntermediatePos: Boolean, maxIterations: Int)(implicit queue: CLCommandQueue) extends ForceLayout {

  /**
   * Cleared by run through getAndSet, so any later call returns without starting a second run.
   */
  private val isRunnable = new AtomicBoolean(true)
  private val _pos = new AtomicReference[IndexedSeq[(Float, Float)]](initialPos)
  /**
   * -1 means not started; it becomes 0 once the integrator has been initialized.
   */
  private val _iterations = new AtomicInteger(-1)

  override def pos: IndexedSeq[(Float, Float)] = _pos.get
  override def iteration: Int = _iterations.get

  override def run(noOverlap: Boolean, onIterationCompleted: Option[EventListener]): ForceLayout = {
    if (isRunnable.getAndSet(false)) {
      implicit val context: CLContext = queue.getParent
      doInternal(noOverlap, onIterationCompleted)
    }
    this
  }

  private def doInternal(noOverlap: Boolean, onIterationCompleted: Option[EventListener])(implicit context: CLContext, queue: CLCommandQueue): Unit = {
    val callbackExecCtx = fromExecutorService(newSingleThreadExecutor())
    val works = new mutable.Queue[(Int, CLEvent)]()
    val integrator = CLIntegrator.rungeKutta4(graph, initialPos, force, param)

    _pos.set(integrator.pos)

    integrator.releaseAfter { _ =>
      _iterations.set(0)
      integrator.initialize()

      // The iteration-0 marker gives the drain loop a completed front entry to dequeue.
      works.enqueue((0, queue.marker()))

      def callback(onCompleted: EventListener): Future[Unit] = Future {
        if (onCompleted(this, _iterations.get)) cancel()
      }(callbackExecCtx)

      def iterationsUntil(noOverlap: Boolean, iterations: Int): Unit = if (!cancelled) {
        // We enqueue multiple integrations before to poll the first element of the queue in order to have the device's queue never empty
        val advancedCalls = math.min(iterations, _iterations.get + 10)
        for(queuedIteration <- _iterations.get + 1 to advancedCalls) {
          integrator.integrate(noOverlap, useIntermediatePos, queue)
          works.enqueue((queuedIteration, queue.marker()))
        }

        var futureCallback: Option[Future[Unit]] = None
        while (works.nonEmpty) {
          val work = works.front
          if (work == null || work._2.isCompleted) {
            val lastIteration = works.last._1
            // Each dequeued step is replaced by one new step until the target is reached, the run
            // is cancelled, or, outside noOverlap, the integrator reports completion.
            if ((lastIteration < iterations) && !cancelled && (noOverlap || !integrator.completed)) {
              integrator.integrate(noOverlap, useIntermediatePos, queue)
              works.enqueue((lastIteration + 1, queue.marker()))
            }
            val (iteration, event) = works.dequeue()
            _iterations.set(iteration)
            event.release()
            // Skip the callback while a previous one is still running, except for the final iteration
            if (futureCallback.exists(!_.isCompleted) && (iteration != iterations) && !integrator.completed) () else {
              futureCallback = onIterationCompleted map callback
            }
          }
          else work._2.waitForEvent()
        }
      }

      if (noOverlap) {
        // The ordinary phase gets the budget left after the no-overlap iterations, clamped at
        // zero.
        val allowOverlapIterations = math.max(0, maxIterations - RungeKutta.noOverlapIterations)
        iterationsUntil(noOverlap = false, allowOverlapIterations)

        integrator.resetState(queue)
        // After the reset, this new marker for the current iteration gives the next drain loop an
        // entry to wait on.
        works.enqueue((_iterations.get, queue.marker()))
        // The no-overlap phase still never goes past maxIterations.
        val noOverlapIterations = math.min(_iterations.get + RungeKutta.noOverlapIterations, maxIterations)
        iterationsUntil(noOverlap = true, noOverlapIterations)
      } else iterationsUntil(noOverlap = false, maxIterations)

      // Positions are read back once, behind a barrier, when per-step positions are not used.
      if (!useIntermediatePos) {
        integrator.readPosition(enqueueBarrier = true)
      }
    }
    // Shutdown happens after the integrator is released; callbacks already submitted still run.
    callbackExecCtx.shutdown()
  }
}
