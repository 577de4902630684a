/*
 * Keeps an adaptive step size for force-layout iterations on OpenCL: one global step value plus
 * one time step per node. The companion object builds the kernel program's binaries, with
 * fast-math options or none, and caches them. Each instance builds its program from that cache and
 * creates four kernels once. Callers run initialize to seed both buffers, then updateTimeStep each
 * iteration. That method enqueues a single-work-item global-speed pass before the per-node update,
 * and release frees the kernels and their program.
 */
package com.dalvera.graph.layout.force.lwjgl

import com.dalvera.lwjgl.opencl._
import org.lwjgl.opencl._

import CLForceKernel.{bufferSizeInBytes, bytesPerElement}

protected object CLLocalAdaptiveStepKernel {

  type FB = CLMem
  /**
   * Shared by every instance; once disabled, all later builds and cache calls use no build
   * options.
   */
  private var _optimizationEnabled = true
  def disableOptimization() = _optimizationEnabled = false

  /**
   * Both the cache fill and getBinaries call this, so binaries are looked up under the same
   * options they were cached with.
   */
  def buildOptions: Option[String] = if (!_optimizationEnabled) None
  else Some(CompileOption.optionString(
    CompileOption.NO_SIGNED_ZEROS,
    CompileOption.ENABLE_MAD,
    CompileOption.DENORMS_ARE_ZERO,
    CompileOption.FAST_RELAXED_MATH
  ))

  def apply(initialGlobalStep: Float, minGlobalStep: Float, maxGlobalRise: Float)
           (implicit context: CLContext): CLLocalAdaptiveStepKernel
    = new CLLocalAdaptiveStepKernelImpl(initialGlobalStep, minGlobalStep, maxGlobalRise)

  object Cache extends CLBinaryCache {
    /**
     * Read once, and the same source is returned for every device.
     */
    private val _source = CLBuildHelper.readRawSourceForClass(classOf[CLLocalAdaptiveStepKernel])
    override def source(device: CLDevice): String = _source

    /**
     * Caches one variant per device: the current build options, paired with None as the second
     * option.
     */
    def cacheAllBinaries(devices: TraversableOnce[CLDevice]): Unit
      = cacheBinaries(devices, Seq(buildOptions), Seq(None))

    def cacheAllBinaries(): Unit
      = cacheBinaries(Seq(buildOptions), Seq(None))
  }
}

sealed trait CLLocalAdaptiveStepKernel extends AutoRelease[CLLocalAdaptiveStepKernel]
{
  import CLLocalAdaptiveStepKernel.FB

  def context: CLContext

  /**
    * Initialize the global step with the given value.
    * Initialize the per-node step value from the default time step
    * and the given global step.
    *
    * @param timeStep The per-node step speed.
    * @param globalStep The global step speed.
    *
    * The command queue must not be out-of-order.
    */
  def initialize(defaultTimeStep: Float, nodeCount: Int, timeStep: FB, globalStep: FB)
                      (implicit queue: CLCommandQueue): Unit

  def updateTimeStep(defaultTimeStep: Float, jitterTolerance: Float, nodeCount: Int, swing: FB, traction: FB, globalStep: FB, timeStep: FB)
                    (implicit queue: CLCommandQueue): Unit
}

final protected[lwjgl] class CLLocalAdaptiveStepKernelImpl(initialGlobalStep: Float, minGlobalStep: Float, maxGlobalRise: Float)
                                            (implicit override val context: CLContext)
  extends CLLocalAdaptiveStepKernel
{
  import CLLocalAdaptiveStepKernel.FB

  /**
   * Read and written only under synchronized, so release frees the kernels at most once.
   */
  private var _isValid = true

  /**
   * All four kernels come from one program, which is not kept in its own field.
   */
  private val (initializeTimeStepKernel, initializeGlobalStepKernel, computeGlobalSpeedKernel, updateTimeStepKernel) = {
    val binaries = CLLocalAdaptiveStepKernel.Cache.getBinaries(context, CLLocalAdaptiveStepKernel.buildOptions, None)
    val p = createCLProgram(binaries, context).build()

    (p.createKernel("initializeTimeStep"),
      p.createKernel("initializeGlobalStep"),
      p.createKernel("computeGlobalSpeed"),
      p.createKernel("updateTimeStep"))
  }

  override def release(): Unit = synchronized {
    if (isValid) {
      List(initializeTimeStepKernel, initializeGlobalStepKernel, computeGlobalSpeedKernel, updateTimeStepKernel).foreach(_.release())
      // The program is reached through a kernel's parent, after all four kernels are released.
      initializeTimeStepKernel.getParent.release()
      _isValid = false
    }
  }

  override def isValid: Boolean = synchronized(_isValid)

  override def content: CLLocalAdaptiveStepKernelImpl = this

  /**
    * Initialize the global step with the given value.
    * Initialize the per-node step value from the default time step
    * and the given global step.
    *
    * @param timeStep    The per-node step speed.
    * @param globalStep  The global step speed.
    *
    * The command queue must not be out-of-order.
    */
  override def initialize(defaultTimeStep: Float, nodeCount: Int, timeStep: FB, globalStep: FB)
                         (implicit queue: CLCommandQueue): Unit = synchronized {
    // Debug checks: in-order queue, room for nodeCount per-node floats and one global float, and
    // both buffers writable.
    clDebugRequire(!queue.isOutOfOrder)
    clDebugRequire(enoughCapacity(bufferSizeInBytes(nodeCount), timeStep))
    clDebugRequire(enoughCapacity(bytesPerElement, globalStep))
    clDebugRequire(List(timeStep, globalStep).forall(!_.isReadOnly))
    // Example: defaultTimeStep 1.0 and initialGlobalStep 0.2 give every node 0.1, half of default
    // times global.
    val initialTimeStep = defaultTimeStep * initialGlobalStep * 0.5f

    // One work item per node fills the time step buffer.
    initializeTimeStepKernel.setArg(0, initialTimeStep).setArg(1, timeStep)
      .enqueue1DRange(None, nodeCount, None)

    // A single task writes the starting global step into its one-element buffer.
    initializeGlobalStepKernel.setArg(0, initialGlobalStep)
      .setArg(1, globalStep).enqueueTask()
  }

  override def updateTimeStep(defaultTimeStep: Float, jitterTolerance: Float, nodeCount: Int, swing: FB, traction: FB, globalStep: FB, timeStep: FB)
                             (implicit queue: CLCommandQueue): Unit = synchronized {

    clDebugRequire(enoughCapacity(bufferSizeInBytes(nodeCount), swing, traction, timeStep))
    clDebugRequire(enoughCapacity(bytesPerElement, globalStep))

    clDebugRequire(List(swing, traction) forall (!_.isWriteOnly))
    // computeGlobalSpeed reads and rewrites globalStep, so it must be read-write; swing and
    // traction are only read.
    clDebugRequire(List(globalStep) forall (_.isReadWrite))
    clDebugRequire(!timeStep.isReadOnly)

    // Runs as one task over all nodeCount entries and updates globalStep, clamped by minGlobalStep
    // and maxGlobalRise. It is enqueued before the per-node kernel that reads it.
    computeGlobalSpeedKernel
      .setArg(0, minGlobalStep)
      .setArg(1, maxGlobalRise)
      .setArg(2, jitterTolerance)
      .setArg(3, nodeCount)
      .setArg(4, swing)
      .setArg(5, traction)
      .setArg(6, globalStep)
      .enqueueTask()

    // One work item per node derives each time step from defaultTimeStep, its swing and the new
    // global step.
    updateTimeStepKernel
      .setArg(0, defaultTimeStep)
      .setArg(1, swing)
      .setArg(2, globalStep)
      .setArg(3, timeStep)
      .enqueue1DRange(None, nodeCount, None)
  }
}
