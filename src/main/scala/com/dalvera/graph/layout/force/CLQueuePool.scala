/*
 * Reuses OpenCL command queues keyed by context and device: acquire pops an idle queue or
 * otherwise asks the device for one, release pushes it back, and clear releases them all, each
 * under the map's lock.
 */
package com.dalvera.graph.layout.force

import org.lwjgl.opencl.{CLCommandQueue, CLContext, CLDevice}
import scala.collection.mutable
import com.dalvera.lwjgl.opencl._

protected trait CLQueuePool {

  private val pool = new mutable.HashMap[(CLContext, CLDevice), mutable.Stack[CLCommandQueue]]

  protected def acquireCLQueue(device: CLDevice)(implicit context: CLContext): CLCommandQueue = pool.synchronized {
    pool.get((context, device))
      .collect { case stack if stack.nonEmpty =>
        stack.pop()
      }
      .getOrElse {
        device.createCommandQueue()
      }
  }

  protected def releaseCLQueue(queue: CLCommandQueue): Unit = pool.synchronized {
    // The key is read from the queue itself, so it returns to the pair it belongs to.
    pool.getOrElseUpdate((queue.getParent, queue.getCLDevice), new mutable.Stack[CLCommandQueue]) push queue
  }

  protected def clearCLQueuePool(): Unit = pool.synchronized {
    pool.values.foreach { queues =>
      queues foreach { _.release() }
      queues.clear()
    }

    pool.clear()
  }
}
