/*
 * Builds force-directed layouts, each backed by an Accelerator for a chosen device and driven by a
 * LayoutExecutor. Every setter stores its value locally and then hands it to the executor through
 * an invoke call. The enqueue methods return futures that the executor completes, and the blocking
 * variants wait on those futures with no timeout. prepare initializes the LWJGL loader and
 * CLAccelerator, and clear tears CLAccelerator down again.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.adapter.{GraphAdapter, NodeAdapter}
import com.dalvera.lwjgl.LWJGLLoader

import scala.concurrent.{Await, Future, Promise}
import scala.concurrent.duration.Duration.Inf

object ForceLayoutBuilder {

  def prepare(): Unit = {
    // The check keeps repeated prepare calls from initializing the loader a second time.
    if (!LWJGLLoader.isInitialized) LWJGLLoader.initialize()
    CLAccelerator.prepare()
  }

  def clear(): Unit = {
    CLAccelerator.clear()
  }

  private final class Impl[ID, NODE <: ForceLayoutNode[ID]]() extends ForceLayout[ID, NODE] {

    private var _layoutModel: LayoutModel = LayoutModelManager.default
    private var _scale: Float = 1.0f
    private var _gravity: Gravity = Gravity.zero
    private var _noOverlap: Boolean = false
    private var _multiPartOption: Option[MultiPartLayoutOption] = None
    private var _device: Device = Device.mostPowerfulDevice

    private var _isValid: Boolean = true

    /**
     * The accelerator is built once from the field values the object starts with. Later changes,
     * the device included, reach it only through executor updates and never by rebuilding it.
     */
    private val executor:LayoutExecutor[ID, NODE] = {
      val accelerator = Accelerator[ID, NODE](_device)
      accelerator.layoutModel = _layoutModel
      accelerator.scale = _scale
      accelerator.gravity = _gravity
      accelerator.noOverlap = _noOverlap
      new LayoutExecutor[ID, NODE](accelerator)
    }

    override def cancel(): Unit = executor.cancelIterations()
    override def cancelled: Boolean = executor.cancelled

    override def layoutModel: LayoutModel = _layoutModel
    /**
     * Each guarded setter is synchronized, and after release its require throws
     * IllegalArgumentException.
     */
    override def layoutModel_=(value: LayoutModel): Unit = synchronized {
      require(_isValid)
      _layoutModel = value
      executor.invokeUpdate(value)
    }

    override def scale: Float = _scale
    override def scale_=(value: Float): Unit = synchronized {
      require(_isValid)
      _scale = value
      executor.invokeUpdate(value)
    }

    override def gravity: Gravity = _gravity
    override def gravity_=(value: Gravity): Unit = synchronized {
      require(_isValid)
      _gravity = value
      executor.invokeUpdate(value)
    }

    override def noOverlap: Boolean = _noOverlap
    override def noOverlap_=(value: Boolean): Unit = synchronized {
      require(_isValid)
      _noOverlap = value
      executor.invokeUpdateNoOverlap(value)
    }

    override def multiPartOption: Option[MultiPartLayoutOption] = _multiPartOption
    /**
     * A defined option also makes enqueueSetGraph and enqueueSyncGraph convert plain adapters to
     * multi-part form.
     */
    override def multiPartOption_=(value: Option[MultiPartLayoutOption]): Unit = synchronized {
      _multiPartOption = value
      executor.invokeUpdate(value)
    }

    override def centerUpdated: Boolean = executor.centerUpdated
    /**
     * This setter is not synchronized and writes straight through to the executor.
     */
    override def centerUpdated_=(value: Boolean): Unit = { executor.centerUpdated = value }

    override def iteration: Int = executor.currentIteration

    override def device: Device = _device
    override def device_=(value: Device): Unit = synchronized {
      require(_isValid)
      _device = value
      executor.invokeUpdate(value)
    }

    override def content: Impl[ID, NODE] = this

    override def isValid: Boolean = _isValid

    /**
     * A second call does nothing. Iterations are cancelled before the release is queued, and
     * clearing _isValid makes every require-guarded method reject later calls.
     */
    override def release(): Unit = synchronized {
      if (_isValid) {
        executor.cancelIterations()
        executor.invokeRelease()
        _isValid = false
      }
    }

    override def enqueueSetGraph(adapter: ForceLayoutAdapter[ID, NODE], edgeWeighter: Float => Float): Future[Unit] = synchronized {
      require(_isValid)
      // The adapter is passed through unchanged when the option is None or the adapter is already
      // multi-part.
      val g = if (multiPartOption.isDefined && !adapter.isInstanceOf[MultiPartForceLayoutAdapter[_, _]]) adapter.toMultiPart else adapter
      executor.invokeSetGraph(g, edgeWeighter)
    }

    def enqueueSyncGraph(adapter: ForceLayoutAdapter[ID, NODE], edgeWeighter: Float => Float): Future[Unit] = synchronized {
      require(_isValid)
      val g = if (multiPartOption.isDefined && !adapter.isInstanceOf[MultiPartForceLayoutAdapter[_, _]]) adapter.toMultiPart else adapter
      import g._
      // nodes without valid layout data get initial values
      for (i <- 0 until nodeCount) {
        val data = nodes(i).data
        // Invalid node data gets zero velocity plus the initial speed limit and time step.
        if (!data.isValid) {
          initForceLayoutNodeData(data)
        }
      }
      executor.invokeSyncGraph(g, edgeWeighter)
    }

    override def syncGraph(adapter: ForceLayoutAdapter[ID, NODE], edgeWeighter: Float => Float): Unit = synchronized {
      // The calling thread blocks, still holding the lock, until the sync job finishes.
      Await.ready(enqueueSyncGraph(adapter, edgeWeighter), Inf)
    }

    override def sync(): Unit = {
      // Queues an empty job and waits for it, so sync returns once the executor has reached that
      // job.
      Await.ready(executor.invoke {}, Inf)
    }

    override def enqueueJob[A](body: => A) = executor.invoke { body }

    override def enqueueContinuousLayout(serialConvergedForIdle: Int): Future[Unit] = synchronized {
      require(_isValid)
      val p = Promise[Unit]()
      // Clearing the cancelled flag first keeps an earlier cancel from stopping the new run. The
      // iteration and convergence counters then start again from zero.
      executor.invokeResetCancelled()
      executor.invokeResetIteration()
      executor.invokeResetSerialConverged()
      executor.invokeIterations(serialConvergedForIdle, p)
      p.future
    }

    override def enqueueConditionedLayout(maxIteration: Int, maxSerialConverged: Option[Int], waitUntilStart: Boolean = false): Future[Unit] = synchronized {
      require(_isValid)
      val p = Promise[Unit]()
      executor.invokeResetCancelled()
      executor.invokeResetIteration()
      // f completes when the reset job runs, so with waitUntilStart the caller blocks until the
      // resets have taken effect.
      val f = executor.invokeResetSerialConverged()
      executor.invokeConditionedIteration(maxIteration, maxSerialConverged, p)
      if (waitUntilStart) Await.ready(f, Inf)
      p.future
    }

  }

  def defaultScaleUnit[ID, NODE <: NodeAdapter[ID]](graph: GraphAdapter[ID, NODE]): Float =
    // Computes the mean node radius, so radii of 2, 4 and 6 give 12 / 3 = 4. An empty graph gives
    // 0 / 0, which is NaN.
    graph.nodes.foldLeft(0.0f)(_ + _.radius) / graph.nodeCount

  def minSerialConverged: Int = 30

  def initForceLayoutNodeData(data: ForceLayoutNodeData):Unit = {
    data.vx = 0f
    data.vy = 0f
    data.speedLimit = SpeedController.initialSpeedLimit
    data.step = StepController.initialTimeStep
  }

  /**
   * Each call creates a separate executor and accelerator.
   */
  def createLayout[ID,NODE <:ForceLayoutNode[ID]](): ForceLayout[ID,NODE] = new Impl[ID,NODE]()

}
