/*
 * Wraps an LWJGL kernel with typed helpers for querying work-group info, setting buffer arguments
 * and enqueuing it on an implicit command queue. Each enqueue method turns its offset, global and
 * local sizes into native pointer buffers through a local implicit conversion, calls the OpenCL
 * enqueue function and passes the status to checkCLReturn. Overloads that take a wait list ask the
 * driver for an event and return it bound to the queue. Overloads without a wait list pass null
 * for both and return nothing. Releasing the kernel and checking its validity both lock the parent
 * program.
 */
package com.dalvera.lwjgl.opencl

import org.lwjgl.opencl.CL10._
import org.lwjgl.opencl._
import org.lwjgl.PointerBuffer

class CLKernelEx(private[this] val kernel: CLKernel) extends AutoRelease[CLKernel] {
  def clProgram: CLProgram = kernel.getParent
  def clContext: CLContext = clProgram.getParent

  /**
   * Uses the OpenCL 1.1 constant, so the device must support that version.
   */
  def preferredWorkGroupSizeMultiple(device: CLDevice): Long = kernel.getWorkGroupInfoSize(device, CL11.CL_KERNEL_PREFERRED_WORK_GROUP_SIZE_MULTIPLE)
  /**
   * Per OpenCL, this yields zeros when the kernel declares no required work-group size.
   */
  def compileWorkGroupSize(device: CLDevice): Array[Long] = kernel.getWorkGroupInfoSizeArray(device, CL_KERNEL_COMPILE_WORK_GROUP_SIZE)

  /**
   * None becomes a null memory object, so the argument is set to null rather than left unset.
   */
  def setArg(index: Int, valueOption: Option[CLMem]): CLKernel = {
    kernel.setArg(index, valueOption.orNull)
  }
  
  /**
   * A None offset or local size is passed as null: OpenCL then starts at offset zero and picks the
   * local size itself.
   */
  def enqueue1DRange(globalOffset: Option[Long], globalSize: Long, localSize: Option[Long], waitList: Seq[CLEvent])(implicit queue: CLCommandQueue): CLEvent = {
    import org.lwjgl.BufferUtils._
    
    // Also converts the plain globalSize, since the native call expects a pointer buffer; for
    // example, 1024 becomes a one-slot buffer holding 1024.
    implicit def toPointerBuffer(x: Long): PointerBuffer = createPointerBuffer(1).put(0, x)

    // One slot that the driver fills with the handle of the event it creates.
    val event = createPointerBuffer(1)
    checkCLReturn(
      clEnqueueNDRangeKernel(
        queue,
        kernel,
        1,
        globalOffset.map(toPointerBuffer(_)).orNull,
        globalSize,
        localSize.map(toPointerBuffer(_)).orNull,
        waitList.toPointerBuffer,
        event))
    // Wraps the returned handle as a CLEvent tied to this queue, so callers can wait on it.
    event.getCLEventAt(0)(queue)
  }

  /**
   * Both the wait list and the event pointer are null, so no event is created or returned.
   */
  def enqueue1DRange(globalOffset: Option[Long], globalSize: Long, localSize: Option[Long])(implicit queue: CLCommandQueue): Unit = {
    import org.lwjgl.BufferUtils._
    
    implicit def toPointerBuffer(x: Long): PointerBuffer = createPointerBuffer(1).put(0, x)

    checkCLReturn(
      clEnqueueNDRangeKernel(
        queue,
        kernel,
        1,
        globalOffset.map(toPointerBuffer(_)).orNull,
        globalSize,
        localSize.map(toPointerBuffer(_)).orNull,
        null,
        null))
  }
  
  def enqueue2DRange(globalOffset: Option[(Long, Long)], globalSize: (Long, Long), localSize: Option[(Long, Long)], waitList: Seq[CLEvent])(implicit queue: CLCommandQueue): CLEvent = {
    import org.lwjgl.BufferUtils._
    
    // A pair such as (16, 8) becomes a two-slot buffer [16, 8], which matches the dimension count
    // of 2.
    implicit def toPointerBuffer(x: (Long, Long)): PointerBuffer = createPointerBuffer(2).put(0, x._1).put(1, x._2)

    val event = createPointerBuffer(1)
    checkCLReturn(
      clEnqueueNDRangeKernel(
        queue,
        kernel,
        2,
        globalOffset.map(toPointerBuffer(_)).orNull,
        globalSize,
        localSize.map(toPointerBuffer(_)).orNull,
        waitList.toPointerBuffer,
        event))
    event.getCLEventAt(0)(queue)
  }

  def enqueue2DRange(globalOffset: Option[(Long, Long)], globalSize: (Long, Long), localSize: Option[(Long, Long)])(implicit queue: CLCommandQueue): Unit = {
    import org.lwjgl.BufferUtils._

    implicit def toPointerBuffer(x: (Long, Long)): PointerBuffer = createPointerBuffer(2).put(0, x._1).put(1, x._2)

    checkCLReturn(
      clEnqueueNDRangeKernel(
        queue,
        kernel,
        2,
        globalOffset.map(toPointerBuffer(_)).orNull,
        globalSize,
        localSize.map(toPointerBuffer(_)).orNull,
        null,
        null))
  }

  def enqueue3DRange(globalOffset: Option[(Long, Long, Long)], globalSize: (Long, Long, Long), localSize: Option[(Long, Long, Long)], waitList: Seq[CLEvent])(implicit queue: CLCommandQueue): CLEvent = {
    import org.lwjgl.BufferUtils._
    
    // Three slots in x, y, z order, matching the dimension count of 3.
    implicit def toPointerBuffer(x: (Long, Long, Long)): PointerBuffer = createPointerBuffer(3).put(0, x._1).put(1, x._2).put(2, x._3)

    val event = createPointerBuffer(1)
    checkCLReturn(
      clEnqueueNDRangeKernel(
        queue,
        kernel,
        3,
        globalOffset.map(toPointerBuffer(_)).orNull,
        globalSize,
        localSize.map(toPointerBuffer(_)).orNull,
        waitList.toPointerBuffer,
        event))
    event.getCLEventAt(0)(queue)
  }

  def enqueue3DRange(globalOffset: Option[(Long, Long, Long)], globalSize: (Long, Long, Long), localSize: Option[(Long, Long, Long)])(implicit queue: CLCommandQueue): Unit = {
    import org.lwjgl.BufferUtils._

    implicit def toPointerBuffer(x: (Long, Long, Long)): PointerBuffer = createPointerBuffer(3).put(0, x._1).put(1, x._2).put(2, x._3)

    checkCLReturn(
      clEnqueueNDRangeKernel(
        queue,
        kernel,
        3,
        globalOffset.map(toPointerBuffer(_)).orNull,
        globalSize,
        localSize.map(toPointerBuffer(_)).orNull,
        null,
        null))
  }

  /**
   * clEnqueueTask runs the kernel as a single work-item with no range arguments.
   */
  def enqueueTask(waitList: Seq[CLEvent] = Seq())(implicit queue: CLCommandQueue): CLEvent = {
    import org.lwjgl.BufferUtils._

    val event = createPointerBuffer(1)
    checkCLReturn(clEnqueueTask(queue, kernel, waitList.toPointerBuffer, event))
    event.getCLEventAt(0)(queue)
  }

  def enqueueTask()(implicit queue: CLCommandQueue): Unit = {
    checkCLReturn(clEnqueueTask(queue, kernel, null, null))
  }

  /**
   * The check on isValid keeps clReleaseKernel from being called on a kernel that no longer
   * reports itself valid.
   */
  override def release(): Unit = clProgram.synchronized {
    if (isValid) {
      checkCLReturn(clReleaseKernel(kernel))
    }
  }

  override def content: CLKernel = kernel
  /**
   * Takes the same program lock as release, so this check never runs while release is partway
   * through.
   */
  override def isValid: Boolean = clProgram.synchronized { kernel.isValid }
}
