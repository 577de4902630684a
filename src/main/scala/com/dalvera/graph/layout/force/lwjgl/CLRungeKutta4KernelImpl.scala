/*
 * Wraps the eight kernels of one built program and enqueues each one on the caller's queue after
 * binding its arguments by position. At construction it takes binaries from the shared cache for
 * this context and the current build options, builds the program and creates every kernel. release
 * frees the kernels and the program once. Every public method is synchronized on the instance,
 * because setArg changes kernel objects that all callers share, and two interleaved calls could
 * enqueue a mix of both argument sets. The buffers link the stages: step2 reads kv1 and writes
 * kp2, step3 reads kv2 and writes kp3, and step4 reads all of them.
 */
package com.dalvera.graph.layout.force.lwjgl

import com.dalvera.lwjgl.opencl._
import org.lwjgl.opencl._

final protected[lwjgl] class CLRungeKutta4KernelImpl(implicit override val context: CLContext) extends CLRungeKutta4Kernel {

  /**
   * Set to false by release. isValid reads it under the same lock, so release runs its body at
   * most once.
   */
  private var _isValid = true

  private val (
    initializeSpeedLimitKernel,
    resetStopConditionKernel,
    step1kernel,
    step2kernel,
    step3kernel,
    step4kernel,
    updateSpeedLimitKernel,
    checkCompletionKernel) = {
    // Uses the build options current at construction, so a later call to disableOptimization does
    // not change this instance.
    val binaries = CLRungeKutta4Kernel.Cache.getBinaries(context, CLRungeKutta4Kernel.buildOptions, None)
    val p = createCLProgram(binaries, context).build()
    (p.createKernel("initializeSpeedLimit"),
      p.createKernel("resetStopCondition"),
      p.createKernel("rungeKutta4Step1"),
      p.createKernel("rungeKutta4Step2"),
      p.createKernel("rungeKutta4Step3"),
      p.createKernel("rungeKutta4Step4"),
      p.createKernel("updateSpeedLimit"),
      p.createKernel("checkCompletion"))
  }

  override def release(): Unit = synchronized {
    if (isValid) {
      List(
        initializeSpeedLimitKernel,
        resetStopConditionKernel,
        step1kernel,
        step2kernel,
        step3kernel,
        step4kernel,
        updateSpeedLimitKernel,
        checkCompletionKernel
      ).foreach(_.release())
      // The program is not kept in a field, so it is reached through a kernel's parent. It is
      // released after all its kernels.
      initializeSpeedLimitKernel.getParent.asInstanceOf[CLProgram].release()
      _isValid = false
    }
  }

  override def isValid = synchronized { _isValid }

  /**
   * AutoRelease content is the instance itself.
   */
  @inline
  override def content = this

  @inline
  override def initialize(nodeCount: Int, initialSpeedLimit: Float, speedLimit: CLRungeKutta4Kernel.FB, state: CLRungeKutta4Kernel.IB)(implicit queue: CLCommandQueue): Unit = synchronized {
    // These are two separate enqueues on the same queue. On an in-order queue, the stop state is
    // reset after the speed limits have been written.
    initializeSpeedLimit(nodeCount, initialSpeedLimit, speedLimit)
    resetStopCondition(state)
  }

  @inline
  override def initializeSpeedLimit(nodeCount: Int, initialSpeedLimit: Float, speedLimit: CLRungeKutta4Kernel.FB)(implicit queue: CLCommandQueue): Unit = synchronized {
    // The size scales as nodeCount * 4 bytes, so 1000 nodes need at least 4000 bytes in
    // speedLimit.
    clDebugRequire(
      enoughCapacity(nodeCount * 4, speedLimit)
    )
    clDebugRequire(!speedLimit.isReadOnly)

    // Runs nodeCount work items, with no global offset and no explicit work-group size.
    initializeSpeedLimitKernel
      .setArg(0, initialSpeedLimit)
      .setArg(1, speedLimit)
      .enqueue1DRange(None, nodeCount, None)
  }

  @inline
  override def resetStopCondition(state: CLRungeKutta4Kernel.IB)(implicit queue: CLCommandQueue): Unit = synchronized {
    // The state buffer has a fixed size of 12, the same as the sizeInBytes >= 12 check in
    // checkCompletion. This shows that enoughCapacity counts bytes.
    clDebugRequire(
      enoughCapacity(12, state)
    )
    clDebugRequire(!state.isReadOnly)

    // enqueueTask runs a single work item, since state does not grow with nodeCount.
    resetStopConditionKernel
      .setArg(0, state)
      .enqueueTask
  }

  @inline
  override def step1(nodeCount: Int, timeStep: CLRungeKutta4Kernel.FB, p0: CLRungeKutta4Kernel.FB2, v0: CLRungeKutta4Kernel.FB2, pos: CLRungeKutta4Kernel.FB2)(implicit queue: CLCommandQueue): Unit = synchronized {
    clDebugRequire(
      enoughCapacity(nodeCount * 4, timeStep, p0.x, p0.y, v0.x, v0.y, pos.x, pos.y)
    )
    // Inputs may be read-only but not write-only. pos is the only output, so it must not be
    // read-only.
    clDebugRequire(List(p0.x, p0.y, v0.x, v0.y).forall(!_.isWriteOnly()))
    clDebugRequire(List(pos.x, pos.y).forall(!_.isReadOnly()))

    // The argument indices must match the kernel's parameter order. Adding or moving a buffer here
    // needs the same change in the kernel source.
    step1kernel
      .setArg(0, timeStep)
      .setArg(1, p0.x)
      .setArg(2, p0.y)
      .setArg(3, v0.x)
      .setArg(4, v0.y)
      .setArg(5, pos.x)
      .setArg(6, pos.y)
      .enqueue1DRange(None, nodeCount, None)
  }

  @inline
  override def step2(nodeCount: Int,
                     timeStep: CLRungeKutta4Kernel.FB,
                     speedLimit: CLRungeKutta4Kernel.FB,
                     p0: CLRungeKutta4Kernel.FB2,
                     v0: CLRungeKutta4Kernel.FB2,
                     kv1: CLRungeKutta4Kernel.FB2,
                     kp2: CLRungeKutta4Kernel.FB2,
                     pos: CLRungeKutta4Kernel.FB2)(implicit queue: CLCommandQueue): Unit = synchronized {

    clDebugRequire(
      enoughCapacity(nodeCount * 4, timeStep, speedLimit, p0.x, p0.y, v0.x, v0.y, kv1.x, kv1.y, kp2.x, kp2.y, pos.x, pos.y)
    )
    // kv1 is an input here, and kp2 and pos are outputs. So whatever fills kv1 must be enqueued
    // before this call.
    clDebugRequire(List(timeStep, speedLimit, p0.x, p0.y, v0.x, v0.y, kv1.x, kv1.y).forall(!_.isWriteOnly()))
    clDebugRequire(List(kp2.x, kp2.y, pos.x, pos.y).forall(!_.isReadOnly()))

    step2kernel
      .setArg(0, timeStep)
      .setArg(1, speedLimit)
      .setArg(2, p0.x)
      .setArg(3, p0.y)
      .setArg(4, v0.x)
      .setArg(5, v0.y)
      .setArg(6, kv1.x)
      .setArg(7, kv1.y)
      .setArg(8, kp2.x)
      .setArg(9, kp2.y)
      .setArg(10, pos.x)
      .setArg(11, pos.y)
      .enqueue1DRange(None, nodeCount, None)
  }

  @inline
  override def step3(nodeCount: Int,
                     timeStep: CLRungeKutta4Kernel.FB,
                     speedLimit: CLRungeKutta4Kernel.FB,
                     p0: CLRungeKutta4Kernel.FB2,
                     v0: CLRungeKutta4Kernel.FB2,
                     kv2: CLRungeKutta4Kernel.FB2,
                     kp3: CLRungeKutta4Kernel.FB2,
                     pos: CLRungeKutta4Kernel.FB2)(implicit queue: CLCommandQueue): Unit = synchronized {

    clDebugRequire(
      enoughCapacity(nodeCount * 4, timeStep, speedLimit, p0.x, p0.y, v0.x, v0.y, kv2.x, kv2.y, kp3.x, kp3.y, pos.x, pos.y)
    )
    // Same layout as step2, but one stage later: kv2 is read, and kp3 and pos are written.
    clDebugRequire(List(timeStep, speedLimit, p0.x, p0.y, v0.x, v0.y, kv2.x, kv2.y).forall(!_.isWriteOnly()))
    clDebugRequire(List(kp3.x, kp3.y, pos.x, pos.y).forall(!_.isReadOnly()))

    step3kernel
      .setArg(0, timeStep)
      .setArg(1, speedLimit)
      .setArg(2, p0.x)
      .setArg(3, p0.y)
      .setArg(4, v0.x)
      .setArg(5, v0.y)
      .setArg(6, kv2.x)
      .setArg(7, kv2.y)
      .setArg(8, kp3.x)
      .setArg(9, kp3.y)
      .setArg(10, pos.x)
      .setArg(11, pos.y)
      .enqueue1DRange(None, nodeCount, None)
  }

  @inline
  override def step4(nodeCount: Int,
                     timeStep: CLRungeKutta4Kernel.FB,
                     speedLimit: CLRungeKutta4Kernel.FB,
                     nodeWeight: CLRungeKutta4Kernel.FB,
                     p0: CLRungeKutta4Kernel.FB2,
                     v0: CLRungeKutta4Kernel.FB2,
                     kv1: CLRungeKutta4Kernel.FB2,
                     kv2: CLRungeKutta4Kernel.FB2,
                     kv3: CLRungeKutta4Kernel.FB2,
                     kv4: CLRungeKutta4Kernel.FB2,
                     kp2: CLRungeKutta4Kernel.FB2,
                     kp3: CLRungeKutta4Kernel.FB2,
                     swing: CLRungeKutta4Kernel.FB,
                     traction: CLRungeKutta4Kernel.FB,
                     maxMoveConstraint: Float,
                     state: CLRungeKutta4Kernel.IB)(implicit queue: CLCommandQueue): Unit = synchronized {

    clDebugRequire(
      enoughCapacity(nodeCount * 4,
        timeStep, speedLimit, nodeWeight,
        p0.x, p0.y, v0.x, v0.y,
        kv1.x, kv1.y,
        kv2.x, kv2.y,
        kv3.x, kv3.y,
        kv4.x, kv4.y,
        kp2.x, kp2.y,
        kp3.x, kp3.y,
        swing, traction
      )
    )
    // state is checked against the fixed 12 bytes, not against nodeCount.
    clDebugRequire(
      enoughCapacity(12, state)
    )
    clDebugRequire(List(timeStep, speedLimit, nodeWeight,
      kv1.x, kv1.y,
      kv2.x, kv2.y,
      kv3.x, kv3.y,
      kv4.x, kv4.y,
      kp2.x, kp2.y,
      kp3.x, kp3.y).forall(!_.isWriteOnly()))
    // This is the only stage that requires p0 and v0 to be read-write, so the kernel may update
    // them in place. Earlier stages only need them not to be write-only.
    clDebugRequire(List(p0.x, p0.y, v0.x, v0.y).forall(_.isReadWrite()))
    // swing and traction are per-node outputs of this stage. state must be writable as well.
    clDebugRequire(List(swing, traction, state).forall(!_.isReadOnly()))

    // Scalar maxMoveConstraint is passed by value at index 21, between the buffers and state.
    step4kernel
      .setArg(0, timeStep)
      .setArg(1, speedLimit)
      .setArg(2, nodeWeight)
      .setArg(3, p0.x)
      .setArg(4, p0.y)
      .setArg(5, v0.x)
      .setArg(6, v0.y)
      .setArg(7, kv1.x)
      .setArg(8, kv1.y)
      .setArg(9, kv2.x)
      .setArg(10, kv2.y)
      .setArg(11, kv3.x)
      .setArg(12, kv3.y)
      .setArg(13, kv4.x)
      .setArg(14, kv4.y)
      .setArg(15, kp2.x)
      .setArg(16, kp2.y)
      .setArg(17, kp3.x)
      .setArg(18, kp3.y)
      .setArg(19, swing)
      .setArg(20, traction)
      .setArg(21, maxMoveConstraint)
      .setArg(22, state)
      .enqueue1DRange(None, nodeCount, None)
  }

  @inline
  override def updateSpeedLimit(nodeCount: Int,
                                minSpeedLimit: Float,
                                maxSpeed: Float,
                                maxSpeedRise: Float,
                                vel: CLRungeKutta4Kernel.FB2,
                                speedLimit: CLRungeKutta4Kernel.FB)(implicit queue: CLCommandQueue): Unit = synchronized {
    clDebugRequire(
      enoughCapacity(nodeCount * 4, vel.x, vel.y, speedLimit))
    // Velocity components are only read. speedLimit is rewritten per node, using the three scalars
    // passed by value.
    clDebugRequire(List(vel.x, vel.y).forall(!_.isWriteOnly()))
    clDebugRequire(!speedLimit.isReadOnly())

    updateSpeedLimitKernel
      .setArg(0, minSpeedLimit)
      .setArg(1, maxSpeed)
      .setArg(2, maxSpeedRise)
      .setArg(3, vel.x)
      .setArg(4, vel.y)
      .setArg(5, speedLimit)
      .enqueue1DRange(None, nodeCount, None)
  }

  @inline
  def checkCompletion(state: CLRungeKutta4Kernel.IB)(implicit queue: CLCommandQueue): Unit = synchronized {
    // Stricter than resetStopCondition: state must be both readable and writable, not merely
    // writable.
    clDebugRequire(state.sizeInBytes >= 12L)
    clDebugRequire(state.isReadWrite)

    // Like resetStopCondition, this runs a single work item over the fixed-size state buffer.
    checkCompletionKernel
      .setArg(0, state)
      .enqueueTask
  }
}
