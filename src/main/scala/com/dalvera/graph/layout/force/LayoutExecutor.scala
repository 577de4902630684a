package com.dalvera.graph.layout.force

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import com.dalvera.graph.layout.force.Integrator.Buffers

import scala.concurrent.{ExecutionContext, Future, Promise}

/**
 *  A dedicated single-thread executor for Accelerator.
 *
 *  An Accelerator has mutable state and it is not thread-safe.
 *  For simplicity the mutability is not removed, hence it was needed a way to enqueue work sequentially.
 *  In this way tasks working on the Accelerator can be asynchronous and the rest of the platform
 *  communicate with our layout engine while it is working.
 *
 *  The executor also proxy some reader of the accelerator in order to make them synchronous.
 *
 */
final protected class LayoutExecutor[ID, NODE <: ForceLayoutNode[ID]](
  private var accelerator: Accelerator[ID, NODE]
) {

  /** the iteration counter for current layout */
  @volatile private var iteration = 0

  /**
   * Read and written only from tasks on the layout thread.
   */
  private var serialConverged = 0
  private var iBuff = Integrator.emptyBuffers
  private var globalStep = StepController.initialGlobalStep

  var multiPartOption: Option[MultiPartLayoutOption] = None

  /** the last graph prepared for layout */
  private var adapter: ForceLayoutAdapter[ID, NODE] = ForceLayoutAdapter.empty[ID, NODE]
  private var edgeWeighter: Float => Float = x => x

  /* this boolean can be set at anytime by a different thread for cancelling the layout */
  private val isCancelled = new AtomicBoolean(false)
  private val isCenterUpdated = new AtomicBoolean(false)

  /** lazily spawn the thread only the first time it is used */
  private val singleThreadExecutor = Executors.newSingleThreadExecutor()
  /**
   * Implicit, so every Future { } here runs on the single layout thread and accelerator access
   * stays serialized.
   */
  private implicit val layoutExecCtx = ExecutionContext.fromExecutorService(singleThreadExecutor)

  def currentIteration = this.iteration
  def cancelled = this.isCancelled.get
  def cancelIterations(): Unit = this.isCancelled.set(true)

  def centerUpdated = this.isCenterUpdated.get
  def centerUpdated_=(value: Boolean): Unit = this.isCenterUpdated.set(value)

  /*
   * A second threadpool.
   * Sometime a task performed by the single thread can use data-parallelism.
   * We execute data-parallel task on just one additional thread for not saturate all the cores available.
   */
  private val workerThreadExecutor = Executors.newSingleThreadExecutor()
  private val workerExecCtx = ExecutionContext.fromExecutorService(workerThreadExecutor)

  def invokeSetGraph(adapter: ForceLayoutAdapter[ID, NODE], edgeWeighter: Float => Float) = Future {
    serialConverged = 0
    this.adapter = if (accelerator.multiPartOption.isDefined && !adapter.isInstanceOf[MultiPartForceLayoutAdapter[_, _]]) {
      adapter.toMultiPart
    } else adapter

    this.edgeWeighter = edgeWeighter
    accelerator.setGraph(this.adapter, edgeWeighter)

    globalStep = StepController.initialGlobalStep
    val nodeCount = this.adapter.nodeCount
    val nodes = this.adapter.nodes

    // Only a full set resets node data and the global step; invokeSyncGraph keeps both.
    var i = 0
    while (i < nodeCount) {
      ForceLayoutBuilder.initForceLayoutNodeData(nodes(i).data)
      i += 1
    }
  }

  /*
   * Given to new graph will change the underling adapter used by the layout.
   **/
  def invokeSyncGraph(adapter: ForceLayoutAdapter[ID, NODE], edgeWeighter: Float => Float) = Future {
    serialConverged = 0
    this.adapter = if (accelerator.multiPartOption.isDefined && !adapter.isInstanceOf[MultiPartForceLayoutAdapter[_, _]]) {
      adapter.toMultiPart
    } else adapter

    this.edgeWeighter = edgeWeighter
    accelerator.setGraph(this.adapter, edgeWeighter)
  }

  def invokeUpdate(layoutModel: LayoutModel) = Future {
    // Any parameter change counts as unconverged, which also ends idle throttling.
    serialConverged = 0
    accelerator.layoutModel = layoutModel
  }

  def invokeUpdate(scale: Float) = Future {
    serialConverged = 0
    accelerator.scale = scale
  }

  def invokeUpdate(gravity: Gravity) = Future {
    serialConverged = 0
    // Centers are recomputed only when gravity switches on from zero.
    if (accelerator.gravity.coeff == 0F && gravity.coeff > 0F) {
      adapter match {
        case a: MultiPartForceLayoutAdapter[ID, NODE] =>
          a.updateCenter()
          a.updatePartCenters()
        case a => a.updateCenter()
      }
    }
    accelerator.gravity = gravity
  }

  def invokeUpdateNoOverlap(noOverlap: Boolean) = Future {
    serialConverged = 0
    accelerator.noOverlap = noOverlap
  }

  def invokeUpdate(multiPartOption: Option[MultiPartLayoutOption]) = Future {
    serialConverged = 0
    accelerator.multiPartOption = multiPartOption
    if (multiPartOption.isDefined) {
      adapter match {
        case adapter: MultiPartForceLayoutAdapter[ _, _] => adapter.updatePartCenters()
        case _ =>
          adapter = adapter.toMultiPart
          accelerator.setGraph(adapter, edgeWeighter)
      }
    }
  }

  def invokeUpdate(device: Device) = Future {
    val oldDevice = accelerator.device

    if (device != oldDevice) {
      // Parameters must be copied before the old accelerator is released, and the graph set before
      // the swap.
      val newAccel = Accelerator[ID, NODE](device).loadParametersFrom(accelerator)
      accelerator.release()
      newAccel.setGraph(adapter, edgeWeighter)
      accelerator = newAccel
    }
  }

  def invoke[A](body: => A) = Future { body }
  def invokeResetCancelled() = Future { isCancelled.set(false) }
  def invokeResetIteration() = Future { iteration = 0 }
  def invokeResetSerialConverged() = Future { serialConverged = 0 }

  /* asynchronously run an iteration on the dedicated thread */
  def invokeIterations(serialConvergedForIdle: Int, promise: Promise[Unit]): Future[Unit] = Future {
    try {
      if (!cancelled) {
        serialConverged = singleIteration(serialConverged)
        // An empty graph never converges, so sleep to avoid spinning the thread.
        if (adapter.nodeCount == 0) Thread.sleep(100)
        else if (serialConverged >= serialConvergedForIdle) {
          // Idle throttling: with threshold 10, sleep 50 ms for counts 10 to 19 when noOverlap is
          // on, then only yield from 20; without noOverlap, always sleep 50 ms once converged.
          if (!accelerator.noOverlap || serialConverged < serialConvergedForIdle * 2) Thread.sleep(50)
          else Thread.sleep(0)
        }

        // Re-enqueue the next iteration as a new task instead of looping, so updates queued
        // meanwhile run between iterations; the returned Future completes at once, and the promise
        // signals the real end.
        invokeIterations(serialConvergedForIdle, promise)
      } else {
        promise.success(())
      }
    } catch {
      // Any error ends the loop, because no further iteration is enqueued.
      case t: Throwable =>
        println("Layout Error: " + t.getMessage)
        t.printStackTrace()
        promise.failure(t)
    }
  }

  def invokeConditionedIteration(
      maxIteration: Int,
      maxSerialConverged: Option[Int],
      promise: Promise[Unit]
  ): Future[Unit] = Future {
    try {
      // None means no convergence limit; with Some(n), stop once n consecutive converged
      // iterations are reached.
      if (!cancelled && iteration < maxIteration && !maxSerialConverged.exists(_ <= serialConverged)) {
        serialConverged = singleIteration(serialConverged)
        invokeConditionedIteration(maxIteration, maxSerialConverged, promise)
      } else {
        // trySuccess, so a promise already completed elsewhere does not throw here.
        promise.trySuccess(())
      }
    } catch {
      case t: Throwable =>
        println("Layout Error: " + t.getMessage)
        t.printStackTrace()
        promise.failure(t)
    }
  }

  def invokeRelease() = Future {
    accelerator.release()
    // Shutdown lets this task finish; tasks submitted afterwards are rejected.
    singleThreadExecutor.shutdown()
    workerThreadExecutor.shutdown()
  }

  /* Execute a single iteration updating all the buffers */
  private def singleIteration(serialConverged: Int) = {
    val accel = accelerator
    if (accel.nodeCount > 0) {
      // Buffers only grow, and are reused across smaller graphs.
      if (iBuff.maxNodeCount < accel.nodeCount) {
        iBuff = new Buffers(accel.nodeCount)
      }

      val (gStep, isConverged) = Integrator.integrate(accel, globalStep, centerUpdated, adapter, iBuff)(workerExecCtx)
      globalStep = gStep
      iteration += 1
      // Counts consecutive converged iterations; one unconverged step resets it to 0.
      if (isConverged) serialConverged + 1 else 0
    } else {
      serialConverged
    }
  }
}
