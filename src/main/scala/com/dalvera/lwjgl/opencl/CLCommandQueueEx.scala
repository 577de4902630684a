package com.dalvera.lwjgl.opencl

import org.lwjgl.BufferUtils
import org.lwjgl.opencl._
import org.lwjgl.opencl.CL10._

class CLCommandQueueEx(queue: CLCommandQueue) extends AutoRelease[CLCommandQueue] {

  def clContext = queue.getParent

  def finish() = checkCLReturn(clFinish(queue))

  def flush() = checkCLReturn(clFlush(queue))

  def barrier() = checkCLReturn(clEnqueueBarrier(queue))

  def refCount = queue.getInfoInt(CL_QUEUE_REFERENCE_COUNT)

  // A 64-bit bit field, which CLCommandQueue has no getter for, so it is read into an 8-byte slot.
  def properties = {
    val value = BufferUtils.createByteBuffer(8)
    checkCLReturn(clGetCommandQueueInfo(queue, CL_QUEUE_PROPERTIES, value, null))
    value.getLong(0)
  }

  def isOutOfOrder = (properties & CL_QUEUE_OUT_OF_ORDER_EXEC_MODE_ENABLE) != 0

  def isProfiling = (properties & CL_QUEUE_PROFILING_ENABLE) != 0

  def marker(): CLEvent = {
    val event = BufferUtils.createPointerBuffer(1)
    checkCLReturn(clEnqueueMarker(queue, event))
    event.getCLEventAt(0)(queue)
  }

  def enqueueWaitFor(event: CLEvent): Unit = enqueueWaitFor(Seq(event))

  // A barrier with a wait list, since OpenCL 1.2 implementations such as PoCL leave out the
  // deprecated clEnqueueWaitForEvents.
  def enqueueWaitFor(events: Seq[CLEvent]): Unit = 
    // An empty list is skipped because a barrier with no events waits for every earlier command.
    if (!events.isEmpty) checkCLReturn(CL12.clEnqueueBarrierWithWaitList(queue, events.toPointerBuffer, null))

  /**
   * Locks on the context so the validity check and the release cannot interleave with another
   * thread; an invalid queue is left alone.
   */
  override def release(): Unit = clContext.synchronized {
    if (isValid) checkCLReturn(clReleaseCommandQueue(queue))
  }
  
  override def isValid = clContext.synchronized {
    queue.isValid
  }
  
  override def content = queue
  
  override def toString() = "CLCommandQueue on " + queue.getCLDevice.name
}
