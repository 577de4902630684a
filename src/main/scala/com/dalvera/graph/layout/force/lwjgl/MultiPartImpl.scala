/*
 * Lays out a partitioned graph, building one layout for each part graph it is given: parts with
 * fewer than 64 nodes use the CPU layout, larger ones an OpenCL layout. The first OpenCL part
 * shares the constructor's queue, later ones get new queues on the same context, and release frees
 * those new queues.
 */
package com.dalvera.graph.layout.force.lwjgl

import com.dalvera.graph.layout.Float2Seq
import com.dalvera.graph.layout.Graph
import com.dalvera.graph.layout.force.Force
import com.dalvera.graph.layout.force.ForceLayout
import com.dalvera.graph.layout.force.nocl.NoCLForceLayout
import com.dalvera.graph.layout.force.nocl.RungeKutta
import com.dalvera.lwjgl.opencl._
import org.lwjgl.opencl.CLCommandQueue
import org.lwjgl.opencl.CLContext

import scala.concurrent.ExecutionContext
import scala.language.postfixOps

protected[lwjgl] final class MultiPartImpl[ID](override val graph: Graph[ID], override val initialPos: Float2Seq,
                                               initialScale: Float, initialGravity: Float,
                                               override val force: Force, params: RungeKutta.Params, rescale: Float)
                                              (implicit val clQueue: CLCommandQueue,
                                               callbackContext: ExecutionContext)
  extends CLForceLayoutPartitions[ID] {

  /**
   * Stays true until an OpenCL part takes clQueue; every later OpenCL part gets a fresh queue.
   */
  private var isFirstCL = true

  {
    val context = clQueue.getParent
    // Exactly one device is required because new part queues are always created on device 0.
    require(context.getInfoDevices.size == 1, "context should have one attached device.")
    setScale(initialScale)
    setGravity(initialGravity)
    setListenerExecContext(callbackContext)
  }

  private def context = clQueue.getParent

  override def createPartLayout(partGraph: Graph[ID], partPosition: Float2Seq): ForceLayout[ID] = {
    def device = context.getInfoDevices.get(0)
    val minimumNodeCountForCLUsage = 64
    // With the threshold at 64, a 63-node part runs on the CPU and a 64-node part on OpenCL.
    val layout = if(partGraph.nodeCount < minimumNodeCountForCLUsage) {
      NoCLForceLayout.singlePart[ID](partGraph, partPosition, initialScale, initialGravity, force, params, rescale)
    } else {
      // The first OpenCL part reuses the given queue; later parts get their own queue
      val queue = if(isFirstCL) {
        isFirstCL = false
        clQueue
      } else {
        // Creates the new queue on the same context and device as clQueue.
        device.createCommandQueue(context = context)
      }
      CLForceLayout.singlePart[ID](partGraph, partPosition, initialScale, initialGravity, force, params, rescale)(queue, callbackContext)
    }
    layout
  }

  override def release(): Unit = {
    super.release()
    val queues = partLayouts.filter(_.isInstanceOf[CLForceLayout[_]]).map(_.asInstanceOf[CLForceLayout[_]].clQueue)
    // The first queue in part order is clQueue, which the caller owns; only the queues after it
    // are released.
    if(queues.size >= 2) {
      queues.tail.foreach(_ release)
    }
  }
}
