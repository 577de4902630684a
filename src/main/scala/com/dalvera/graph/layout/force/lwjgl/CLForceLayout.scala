package com.dalvera.graph.layout.force.lwjgl

import com.dalvera.graph.layout.Float2Seq
import com.dalvera.graph.layout.Graph
import com.dalvera.graph.layout.force.Force
import com.dalvera.graph.layout.force.ForceLayout
import com.dalvera.graph.layout.force.nocl.RungeKutta
import com.dalvera.lwjgl.LWJGLLoader
import org.lwjgl.opencl.CLCommandQueue
import org.lwjgl.opencl.CLDevice

import scala.collection.TraversableOnce
import scala.concurrent.ExecutionContext

object CLForceLayout {
  /**
   * Use this overload to cache binaries for an explicit set of devices. It does not check whether
   * LWJGL is initialized.
   */
  def cacheAllBinaries(devices: TraversableOnce[CLDevice]) : Unit = {
    CLIntegrator.cacheAllBinaries(devices)
  }

  def cacheAllBinaries() : Unit = {
    // Does nothing until the LWJGL native library is loaded. Callers can invoke it early without
    // first checking initialization.
    if(LWJGLLoader.isInitialized) {
      CLIntegrator.cacheAllBinaries()
    }
  }

  def clearAllBinaries() : Unit = {
    CLIntegrator.clearAllBinaries
  }

  /**
    * Constructs a force layout implementation based on opencl algorithm
    *
    * @param graph          The target [[Graph]]
    * @param initialPos     An initial coordinate of each nodes of graph. It can be empty
    * @param initialScale   A initial scale of the layout. The scale will be optimized in the future
    * @param initialGravity A initial gravity of the layout. The gravity will be optimized in the future
    * @param partition      If the algorithm should partition the graph
    * @param force          A force functions of the layout
    * @param params         A [[RungeKutta.Params]] for the layout
    * @param queue          An opencl queue to be used by the returning layout
    */
  def apply[ID](
                 graph: Graph[ID],
                 initialPos: Float2Seq,
                 initialScale: Float,
                 initialGravity: Float,
                 partition: Boolean,
                 force: Force,
                 params: RungeKutta.Params)
               (implicit queue: CLCommandQueue, callbackContext: ExecutionContext) : CLForceLayout[ID] =
    // Without an explicit rescale, initialPos is rescaled by the graph's average radius, not by
    // 1.0.
    apply(graph, initialPos, initialScale, initialGravity, partition, force, params, graph.averageRadius)

  /**
    * Constructs a force layout implementation based on opencl algorithm
    *
    * @param graph          The target [[Graph]]
    * @param initialPos     An initial coordinate of each nodes of graph. It can be empty
    * @param initialScale   An initial scale of the layout. The scale will be optimized in the future
    * @param initialGravity A initial gravity of the layout. The gravity will be optimized in the future
    * @param partition      If the algorithm should partition the graph
    * @param force          A force functions of the layout
    * @param params         A [[RungeKutta.Params]] for the layout
    * @param rescale        A value to rescale the `initialPos`. Pass 1.0 if you don't want to rescale `initialPos`
    */
  def apply[ID](
                 graph: Graph[ID],
                 initialPos: Float2Seq,
                 initialScale: Float,
                 initialGravity: Float,
                 partition: Boolean,
                 force: Force,
                 params: RungeKutta.Params,
                 rescale: Float)
               (implicit queue: CLCommandQueue, callbackContext: ExecutionContext) : CLForceLayout[ID] =
    // Both branches return a CLForceLayout. The partitioned one also exposes its part layouts
    // through CLForceLayoutPartitions.
    if(partition)
      multiParts(graph, initialPos, initialScale, initialGravity, force, params, rescale)
    else
      singlePart(graph, initialPos, initialScale, initialGravity, force, params, rescale)

  def singlePart[ID](
                      graph: Graph[ID],
                      initialPos: Float2Seq,
                      initialScale: Float,
                      initialGravity: Float,
                      force: Force,
                      params: RungeKutta.Params)
                    (implicit queue: CLCommandQueue, callbackContext: ExecutionContext): CLForceLayout[ID] =
    singlePart(graph, initialPos, initialScale, initialGravity, force, params, graph.averageRadius)

  def singlePart[ID](
                      graph: Graph[ID],
                      initialPos: Float2Seq,
                      initialScale: Float,
                      initialGravity: Float,
                      force: Force,
                      params: RungeKutta.Params,
                      rescale: Float)
                    (implicit queue: CLCommandQueue, callbackContext: ExecutionContext): CLForceLayout[ID] = {
    // Scale must be strictly positive, but gravity may be zero. Either check throws
    // IllegalArgumentException before any OpenCL object is built.
    require(initialScale > 0f, "Initial Scale should be a positive value: " + initialScale)
    require(initialGravity >= 0f, "InitialGravity Scale should be a non-negative value: " + initialGravity)

    new SinglePartImpl[ID](graph, initialPos, initialScale, initialGravity, force, params, rescale)(queue, callbackContext)
  }

  def multiParts[ID](
                      graph: Graph[ID],
                      initialPos: Float2Seq,
                      initialScale: Float,
                      initialGravity: Float,
                      force: Force,
                      params: RungeKutta.Params)
                    (implicit queue: CLCommandQueue, callbackContext: ExecutionContext) : CLForceLayoutPartitions[ID] =
    multiParts(graph, initialPos, initialScale, initialGravity, force, params, graph.averageRadius)

  def multiParts[ID](
                      graph: Graph[ID],
                      initialPos: Float2Seq,
                      initialScale: Float,
                      initialGravity: Float,
                      force: Force,
                      params: RungeKutta.Params,
                      rescale: Float)
                    (implicit queue: CLCommandQueue, callbackContext: ExecutionContext) : CLForceLayoutPartitions[ID] = {
    // Same checks as singlePart, so partitioned and single layouts reject the same inputs.
    require(initialScale > 0f, "Initial Scale should be a positive value: " + initialScale)
    require(initialGravity >= 0f, "InitialGravity Scale should be a non-negative value: " + initialGravity)

    // The queue is not passed on explicitly. MultiPartImpl receives the implicit queue and
    // callback context from this call.
    new MultiPartImpl[ID](graph, initialPos, initialScale, initialGravity, force, params, rescale)
  }

  /**
   * Visible only inside the lwjgl package and forwards directly to CLIntegrator.
   */
  protected[lwjgl] def disableOptimization() : Unit = CLIntegrator.disableOptimization()
}

/**
  * A trait that all OpenCL based force layout implementations should implement.
  */
trait CLForceLayout[ID] extends ForceLayout[ID] {
  /**
   * The command queue this layout enqueues its OpenCL work on.
   */
  def clQueue : CLCommandQueue
}
