/*
 * Declares a sealed contract for OpenCL-backed layout integrators, and a companion that handles
 * shared compiled-binary caches and builds instances. Every trait operation except the accessors
 * takes an implicit command queue. The companion's cache, clear and optimization methods each lock
 * the companion object, so their grouped steps on the force model and both kernel types never
 * interleave.
 */
package com.dalvera.graph.layout.force.lwjgl

import com.dalvera.graph.layout.{Float2Seq, Graph}
import com.dalvera.graph.layout.force.Force
import com.dalvera.graph.layout.force.nocl.RungeKutta.Params
import com.dalvera.lwjgl.opencl.AutoRelease
import org.lwjgl.opencl._

/**
 * Being sealed, every implementation must be declared in this same source file.
 */
sealed trait CLIntegrator extends AutoRelease[CLIntegrator] {
  def force: Force

  def completed: Boolean

  def pos: IndexedSeq[(Float, Float)]

  def initialize(scale: Float)(implicit queue: CLCommandQueue): Unit

  def resetState()(implicit queue: CLCommandQueue): Unit

  def integrate(scale: Float,
                gravity: Float,
                center: (Float, Float),
                noOverlap: Boolean,
                checkCompleted: Boolean,
                updatePosition: Boolean)
               (implicit queue: CLCommandQueue): Unit

  def readPosition(blocking: Boolean)(implicit queue: CLCommandQueue): Unit
}

protected object CLIntegrator {

  /**
   * Synchronized so the force model and both kernel caches are filled as one unit, never alongside
   * a clear or another fill.
   */
  def cacheAllBinaries(devices: TraversableOnce[CLDevice]): Unit = synchronized {
    CLForceModel.cacheAllBinaries(devices)

    CLRungeKutta4Kernel.Cache.cacheAllBinaries(devices)
    CLLocalAdaptiveStepKernel.Cache.cacheAllBinaries(devices)
  }

  /**
   * Same three fills as the device-list overload, but without a device list, under the same lock.
   */
  def cacheAllBinaries(): Unit = synchronized {
    CLForceModel.cacheAllBinaries()

    CLRungeKutta4Kernel.Cache.cacheAllBinaries()
    CLLocalAdaptiveStepKernel.Cache.cacheAllBinaries()
  }

  /**
   * Locked like the cache methods, so a clear never lands between their steps.
   */
  def clearAllBinaries(): Unit = synchronized {
    CLForceModel.clearAllBinaries()

    CLRungeKutta4Kernel.Cache.clear()
    CLLocalAdaptiveStepKernel.Cache.clear()
  }

  /**
   * Under the shared lock, so optimization is switched off for the force model and both kernel
   * types together, never partway through a cache fill or clear.
   */
  def disableOptimization(): Unit = synchronized {
    CLForceModel.disableOptimization()

    CLRungeKutta4Kernel.disableOptimization()
    CLLocalAdaptiveStepKernel.disableOptimization()
  }

  /**
   * Always builds a Runge-Kutta 4 integrator.
   */
  def rungeKutta4(graph: Graph[_], initialPos: Float2Seq, force: Force, params: Params)(implicit context: CLContext): CLIntegrator =
    // The caller sees only the trait type, and the implicit context is passed straight on to the
    // constructor.
    new CLRungeKutta4(graph, initialPos, force, params)
}
