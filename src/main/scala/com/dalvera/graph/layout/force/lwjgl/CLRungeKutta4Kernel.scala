/*
 * Builds and caches one OpenCL program whose kernels are named as four Runge–Kutta steps plus
 * helpers for speed limits and a stop state, and creates instances that wrap those kernels. The
 * companion object makes the program source by putting a generated macro block in front of the raw
 * kernel source, and picks the compiler flags from a process-wide switch. Each instance method
 * takes an implicit command queue and enqueues work on it.
 */
package com.dalvera.graph.layout.force.lwjgl

import com.dalvera.graph.layout.force.nocl.StopCondition
import com.dalvera.lwjgl.opencl._
import org.lwjgl.opencl._

sealed trait CLRungeKutta4Kernel extends AutoRelease[CLRungeKutta4Kernel] {
  def context: CLContext

  def initialize(nodeCount: Int, initialSpeedLimit: Float, speedLimit: CLRungeKutta4Kernel.FB, state: CLRungeKutta4Kernel.IB)(implicit queue: CLCommandQueue)

  def initializeSpeedLimit(nodeCount: Int, initialSpeedLimit: Float, speedLimit: CLRungeKutta4Kernel.FB)(implicit queue: CLCommandQueue)

  def resetStopCondition(state: CLRungeKutta4Kernel.IB)(implicit queue: CLCommandQueue)

  def release()

  def step1(nodeCount: Int, timeStep: CLRungeKutta4Kernel.FB, p0: CLRungeKutta4Kernel.FB2, v0: CLRungeKutta4Kernel.FB2, pos: CLRungeKutta4Kernel.FB2)(implicit queue: CLCommandQueue)

  def step2(nodeCount: Int, timeStep: CLRungeKutta4Kernel.FB, speedLimit: CLRungeKutta4Kernel.FB, p0: CLRungeKutta4Kernel.FB2, v0: CLRungeKutta4Kernel.FB2, kv1: CLRungeKutta4Kernel.FB2, kp2: CLRungeKutta4Kernel.FB2, pos: CLRungeKutta4Kernel.FB2)(implicit queue: CLCommandQueue)

  def step3(nodeCount: Int, timeStep: CLRungeKutta4Kernel.FB, speedLimit: CLRungeKutta4Kernel.FB, p0: CLRungeKutta4Kernel.FB2, v0: CLRungeKutta4Kernel.FB2, kv2: CLRungeKutta4Kernel.FB2, kp3: CLRungeKutta4Kernel.FB2, pos: CLRungeKutta4Kernel.FB2)(implicit queue: CLCommandQueue)

  def step4(
             nodeCount: Int,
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
             state: CLRungeKutta4Kernel.IB)(implicit queue: CLCommandQueue)

  def updateSpeedLimit(nodeCount: Int, minSpeedLimit: Float, maxSpeed: Float, maxSpeedRise: Float, vel: CLRungeKutta4Kernel.FB2, speedLimit: CLRungeKutta4Kernel.FB)(implicit queue: CLCommandQueue)

  def checkCompletion(state: CLRungeKutta4Kernel.IB)(implicit queue: CLCommandQueue)
}

protected object CLRungeKutta4Kernel {
  /**
   * IB and FB are both plain CLMem, so the type checker cannot tell a state buffer from a float
   * buffer. FB2 pairs two buffers, which the implementation reads as .x and .y.
   */
  type IB = CLMem
  type FB = CLMem
  type FB2 = (CLMem, CLMem)

  /**
   * This switch only turns optimization off; nothing turns it back on. Binaries cached and
   * instances built before the call keep the flags they were compiled with.
   */
  def disableOptimization(): Unit = {
    _optimizationEnabled = false
  }

  /**
   * Read at each call, so the cache lookup and the build use whatever the switch holds at that
   * moment. None means the compiler's default flags.
   */
  def buildOptions =
    if (_optimizationEnabled)
      Some(CompileOption.optionString(
        CompileOption.NO_SIGNED_ZEROS,
        CompileOption.ENABLE_MAD,
        CompileOption.DENORMS_ARE_ZERO,
        CompileOption.FAST_RELAXED_MATH
      ))
    else None

  private var _optimizationEnabled = true

  object Cache extends CLBinaryCache {

    private val _source = {
      // Built once, when Cache is first used, so StopCondition.minSerialSatisfactions is fixed at
      // that value. The same text is returned for every device.
      val macros = CLBuildHelper.buildMacros(Map("MIN_SERIAL_SATISFACTION" -> s"${StopCondition.minSerialSatisfactions}"))

      macros + CLBuildHelper.readRawSourceForClass(classOf[CLRungeKutta4Kernel])
    }

    override def source(device: CLDevice) = _source

    def cacheAllBinaries(devices: TraversableOnce[CLDevice]): Unit = {
      // Both overloads cache only the option set that is current at call time, paired with None as
      // the second variant.
      cacheBinaries(devices, Seq(buildOptions), Seq(None))
    }

    def cacheAllBinaries(): Unit = {
      cacheBinaries(Seq(buildOptions), Seq(None))
    }
  }

  def apply()(implicit context: CLContext): CLRungeKutta4Kernel = {
    new CLRungeKutta4KernelImpl
  }
}
