/*
 * Integrates graph node positions with fourth-order Runge-Kutta on one OpenCL device. Positions,
 * velocities, stage slopes, per-node time steps, speed limits and a completion state all live in
 * device buffers held by `cl`. `integrate` runs four acceleration evaluations from the force
 * model, each followed by an RK4 kernel stage, then a final stage over p0 and v0, then updates the
 * speed limits and time steps. A second command queue carries the host reads of positions and
 * state, and markers with `enqueueWaitFor` order that queue against the caller's queue.
 * `initialize` must run before `integrate`, and `release` frees everything once.
 */
package com.dalvera.graph.layout.force.lwjgl

import org.lwjgl.opencl.CL10._
import org.lwjgl.opencl._

import com.dalvera.graph.layout.Float2Seq
import com.dalvera.graph.layout.Graph
import com.dalvera.graph.layout.force.Force
import com.dalvera.graph.layout.force.nocl.LocalAdaptiveStep
import com.dalvera.graph.layout.force.nocl.RungeKutta
import com.dalvera.graph.layout.force.nocl.StopCondition
import com.dalvera.lwjgl.opencl._

/** Runge-Kutta 4 numerical integration on OpenCL.
  */
class CLRungeKutta4(graph: Graph[_], initialPos: Float2Seq, val force: Force, params: RungeKutta.Params)(implicit val context: CLContext)
  extends CLIntegrator with AutoRelease {

  // The device is taken from index 0 and the read queue is created on it, so a context with more
  // devices is rejected here.
  require(context.getInfoDevices.size() == 1, "context should have one attached device.")
  require(initialPos.size == graph.nodeCount)

  /**
   * Becomes false in `release`, so a second release does nothing; reads go through `synchronized`.
   */
  private var _isValid           = true

  private val nodeCount = graph.nodeCount

  private val device = context.getInfoDevices.get(0)

  /**
   * A separate queue for host reads and the completion check, so they can overlap kernels on the
   * caller's queue.
   */
  private val memOpQueue = device.createCommandQueue()(context)

  val clModel = CLForceModel(graph, force)

  private val rk4Kernel = CLRungeKutta4Kernel()

  private val timeStepKernel = CLLocalAdaptiveStepKernel(
    LocalAdaptiveStep.initialGlobalStep,
    LocalAdaptiveStep.minGlobalStep,
    LocalAdaptiveStep.maxGlobalRise)

  /**
   * Reads the host-side buffers, so positions are only as fresh as the last finished
   * `enqueueReadPos`.
   */
  override def pos = cl.posSeq
  override def completed: Boolean = cl.completed
  override def isValid: Boolean = synchronized { _isValid }
  override def content = this

  
  override def release() {
    synchronized {
      if (isValid) {
        cl.release()
        clModel.release()
        rk4Kernel.release()
        timeStepKernel.release()
        memOpQueue.release()
        _isValid = false
      }
    }
  }

  /**
   * Model buffers come first, then velocities are reset, start positions uploaded into p0 and pos,
   * and the per-node step and speed-limit state is seeded.
   */
  override def initialize(scale: Float)(implicit queue: CLCommandQueue) {
    synchronized {
      clModel.initializeBuffers()
      clModel.reset2Buffers(cl.v0)
      cl.initialize()
      timeStepKernel.initialize(force.defaultTimeStep, nodeCount, cl.timeStep, cl.globalStep)
      rk4Kernel.initialize(nodeCount, RungeKutta.initialSpeedLimit, cl.speedLimit, cl.state)
    }
  }

  /** Resets velocities, time steps, speed limits and the completion state to their initial values. */
  override def resetState()(implicit queue: CLCommandQueue) {
    synchronized {
      clModel.reset2Buffers(cl.v0)
      timeStepKernel.initialize(force.defaultTimeStep, nodeCount, cl.timeStep, cl.globalStep)
      rk4Kernel.initialize(nodeCount, RungeKutta.initialSpeedLimit, cl.speedLimit, cl.state)
    }
  }

  override def readPosition(blocking: Boolean)(implicit queue: CLCommandQueue) {
    cl.enqueueReadPos(blocking)
  }

  override def integrate(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean,
                         checkCompleted: Boolean, updatePosition: Boolean)(implicit queue: CLCommandQueue) {
    synchronized {
      if (updatePosition) {
        // The read queue waits for all work already on the caller's queue, so the host gets the
        // positions from the previous step.
        queue.marker().releaseAfter(memOpQueue.enqueueWaitFor)
        // read p0 into the host position buffers
        cl.enqueueReadPos(false)(memOpQueue)
      }

      // force 1
      step1(scale, gravity, center, noOverlap)
      // force 2
      step2(scale, gravity, center, noOverlap)
      // force 3
      step3(scale, gravity, center, noOverlap)
      // force 4
      step41(scale, gravity, center, noOverlap)

      // The caller's queue waits for that read before `step42`, which receives p0 among its
      // buffers; this is why the fourth stage is split in two.
      if (updatePosition)
        memOpQueue.marker().releaseAfter(queue.enqueueWaitFor)
      step42(scale, gravity, center, noOverlap)

      if (checkCompleted) {
        // The completion check runs on the read queue only after all kernels of this step.
        memOpQueue.marker().releaseAfter(queue.enqueueWaitFor)
        checkCompletion()(memOpQueue)
      }

      // The state read is queued after everything else, and its marker lets the caller's queue
      // block on it at the end of the call.
      queue.marker().releaseAfter(memOpQueue.enqueueWaitFor)
      cl.enqueueReadState()(memOpQueue)
      val readCompleted = memOpQueue.marker()

      // These updates run on the caller's queue while the state read may still be in flight.
      updateSpeedLimit(noOverlap)
      updateTimeStep(scale, noOverlap)

      readCompleted.releaseAfter(queue.enqueueWaitFor)
    }
  }

  /**
   * The first slope kv1 is evaluated at p0 and v0; the stage kernel then writes the next sample
   * point into pos.
   */
  def step1(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean)(implicit queue: CLCommandQueue) {
    import cl._
    synchronized {
      clModel.accel(kv1, p0, v0, scale, gravity, center, noOverlap)
      rk4Kernel.step1(nodeCount, timeStep, p0, v0, pos)
    }
  }

  /**
   * Later stages evaluate at the intermediate pos but keep v0, and the stage kernels also take the
   * speed limit and store position slopes in kp2 and kp3.
   */
  def step2(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean)(implicit queue: CLCommandQueue) {
    import cl._
    synchronized {
      clModel.accel(kv2, pos, v0, scale, gravity, center, noOverlap)
      rk4Kernel.step2(nodeCount, timeStep, speedLimit, p0, v0, kv1, kp2, pos)
    }
  }

  def step3(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean)(implicit queue: CLCommandQueue) {
    import cl._
    synchronized {
      clModel.accel(kv3, pos, v0, scale, gravity, center, noOverlap)
      rk4Kernel.step3(nodeCount, timeStep, speedLimit, p0, v0, kv2, kp3, pos)
    }
  }

  def step41(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean)(implicit queue: CLCommandQueue) {
    import cl._
    synchronized {
      clModel.accel(kv4, pos, v0, scale, gravity, center, noOverlap)
    }
  }

  /**
   * Combines all four velocity slopes and the two position slopes, writes swing, traction and
   * state, and bounds movement with the node-count dependent constraint from `StopCondition`.
   */
  def step42(scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean)(implicit queue: CLCommandQueue) {
    import cl._
    synchronized {
      rk4Kernel.step4(nodeCount, timeStep, speedLimit, clModel.sqrtNodeWeights, p0, v0,
        kv1, kv2, kv3, kv4, kp2, kp3, swing, traction, StopCondition.maxMoveConstraint(nodeCount), state)
    }
  }

  def checkCompletion()(implicit queue: CLCommandQueue) {
    import cl._
    synchronized {
      rk4Kernel.checkCompletion(state)
    }
  }

  def updateSpeedLimit(noOverlap: Boolean)(implicit queue: CLCommandQueue) {
    import cl._
    synchronized {
      // The parameter set depends on `noOverlap`, so both modes can use different limits and
      // jitter tolerance.
      val p = params.param(noOverlap)
      rk4Kernel.updateSpeedLimit(nodeCount, p.minSpeedLimit, p.maxSpeed, p.maxSpeedRise, v0, speedLimit)
    }
  }

  def updateTimeStep(scale: Float, noOverlap: Boolean)(implicit queue: CLCommandQueue) {
    import cl._
    synchronized {
      val p = params.param(noOverlap)
      timeStepKernel.updateTimeStep(force.defaultTimeStep, p.jitterTolerance, nodeCount, swing, traction, globalStep, timeStep)
    }
  }

  object cl {

    private val padding = CLForceKernel.padding

    /**
     * Host buffers use the aligned length that the device buffers use, not the node count.
     */
    private val (x, y) = {
      import org.lwjgl.BufferUtils._
      (createFloatBuffer(alignedSize(nodeCount, CLForceKernel.elementsForAlignment)), createFloatBuffer(alignedSize(nodeCount, CLForceKernel.elementsForAlignment)))
    }

    // Slots after the real positions get the padding value; if the aligned size were 8 for 5
    // nodes, slots 5 to 7 hold padding.
    x.put(initialPos.x); while (x.remaining() > 0) x.put(padding); x.rewind()
    y.put(initialPos.y); while (y.remaining() > 0) y.put(padding); y.rewind()
    private val _posBuff = (x, y)
    /**
     * The length is the real node count, so padding is never exposed, and absolute `get` leaves
     * the buffer position untouched.
     */
    val posSeq = new IndexedSeq[(Float, Float)] {
      override val length: Int = initialPos.length
      override def apply(idx: Int): (Float, Float) = if (idx >= 0 && idx < length) _posBuff._1.get(idx) -> _posBuff._2.get(idx) else throw new IndexOutOfBoundsException
    }
    private val _stateBuff = new StateBuffer

    val state     = createCLMem(_stateBuff.sizeInBytes, CL_MEM_READ_WRITE)
    val timeStep  = createCLMem(bufferSizeInBytes, CL_MEM_READ_WRITE)
    val speedLimit = createCLMem(bufferSizeInBytes, CL_MEM_READ_WRITE)
    val swing = createCLMem(bufferSizeInBytes, CL_MEM_READ_WRITE)
    val traction = createCLMem(bufferSizeInBytes, CL_MEM_READ_WRITE)

    val pos = createCLMem2(bufferSizeInBytes, CL_MEM_READ_WRITE)
    val p0 = createCLMem2(bufferSizeInBytes, CL_MEM_READ_WRITE)
    val v0 = createCLMem2(bufferSizeInBytes, CL_MEM_READ_WRITE)

    val kp2 = createCLMem2(bufferSizeInBytes, CL_MEM_READ_WRITE)
    val kp3 = createCLMem2(bufferSizeInBytes, CL_MEM_READ_WRITE)

    val kv1 = createCLMem2(bufferSizeInBytes, CL_MEM_READ_WRITE)
    val kv2 = createCLMem2(bufferSizeInBytes, CL_MEM_READ_WRITE)
    val kv3 = createCLMem2(bufferSizeInBytes, CL_MEM_READ_WRITE)
    val kv4 = createCLMem2(bufferSizeInBytes, CL_MEM_READ_WRITE)

    /**
     * A single element, shared by all nodes.
     */
    val globalStep = createCLMem(CLForceKernel.bytesPerElement, CL_MEM_READ_WRITE)

    private def bufferSizeInBytes: Long = CLForceKernel.bytesPerElement * alignedSize(nodeCount, CLForceKernel.elementsForAlignment)

    /**
     * Pairs hold the x and y components as separate buffers.
     */
    private def createCLMem2(size: Long, flags: Long): (CLMem, CLMem) = createCLMem(size, flags) -> createCLMem(size, flags)

    def initialize()(implicit queue: CLCommandQueue) {
      synchronized {
        // Padding is filled into p0 as well, and pos then starts as an exact copy of p0.
        p0.x.initializeFloat(initialPos.x, Some(CLForceKernel.padding))
        p0.y.initializeFloat(initialPos.y, Some(CLForceKernel.padding))
        p0.x.enqueueCopyTo(pos.x, 0, 0, bufferSizeInBytes)
        p0.y.enqueueCopyTo(pos.y, 0, 0, bufferSizeInBytes)
      }
    }

    def completed: Boolean = _stateBuff.isCompleted

    def release() {
      List(state, timeStep, speedLimit, swing, traction, globalStep).foreach(_.release())
      // Pair buffers release both components.
      List(pos, p0, v0, kp2, kp3, kv1, kv2, kv3, kv4).foreach(_.foreach(_.release()))
    }

    def enqueueReadPos(blocking: Boolean)(implicit queue: CLCommandQueue) {
      synchronized {
        // The two reads are queued without blocking, then their events are awaited and released
        // afterwards.
        if (blocking)
          Seq(
            p0._1.enqueueReadFloat(blocking = false, 0, _posBuff._1, Seq()),
            p0._2.enqueueReadFloat(blocking = false, 0, _posBuff._2, Seq())
          ).releaseAfter(_.waitForEvents())
        else {
          p0._1.enqueueReadFloat(blocking = false, 0, _posBuff._1)
          p0._2.enqueueReadFloat(blocking = false, 0, _posBuff._2)
        }
      }
    }

    def enqueueReadState()(implicit queue: CLCommandQueue) {
      synchronized {
        // The read is not blocking, so `completed` reflects the last finished state read, not
        // necessarily this step.
        state.enqueueReadInt(blocking = false, 0, _stateBuff.intBuff)
      }
    }
  }

}
