/*
 * Wraps an OpenCL buffer object with helpers that read its size and flags, enqueue reads, writes,
 * copies, maps and unmaps on an implicit command queue, and fill it from Scala sequences. Each
 * enqueue method has one overload without events and one that takes a wait list and returns the
 * event it creates. The fill helpers go through `initialize`, which maps the whole buffer, runs a
 * callback and unmaps. Release and validity checks lock on the buffer's parent context.
 */
package com.dalvera.lwjgl.opencl

import java.nio.{ByteBuffer, FloatBuffer, IntBuffer}
import org.lwjgl.BufferUtils
import org.lwjgl.opencl._
import org.lwjgl.opencl.CL10._

class CLMemEx(mem: CLMem) extends AutoRelease[CLMem] {

  @inline def clContext = mem.getParent

  /**
   * Both queries go to OpenCL on every call, so nothing is cached here.
   */
  def sizeInBytes: Long = mem.getInfoSize(CL_MEM_SIZE)
  def memFlags: Long = mem.getInfoLong(CL_MEM_FLAGS)

  /**
   * The test passes when any bit is shared, so a combined mask such as read-only plus write-only
   * returns true if the buffer has either flag.
   */
  def containsMemFlag(flag: Long): Boolean =
    (memFlags & flag) != 0

  def isReadOnly: Boolean = containsMemFlag(CL_MEM_READ_ONLY)
  def isWriteOnly: Boolean = containsMemFlag(CL_MEM_WRITE_ONLY)
  def isReadWrite: Boolean = containsMemFlag(CL_MEM_READ_WRITE)

  /**
   * With null wait list and null event, no event comes back; a non-blocking read can then only be
   * awaited through the queue itself.
   */
  def enqueueReadFloat(blocking: Boolean, offset: Long, dest: FloatBuffer)(implicit queue: CLCommandQueue): Unit =
    checkCLReturn(clEnqueueReadBuffer(queue, mem, toCLBool(blocking), offset, dest, null, null))

  /**
   * A one-slot pointer buffer receives the handle of the new event, which is wrapped and returned
   * so later commands can wait on it.
   */
  def enqueueReadFloat(blocking: Boolean, offset: Long, dest: FloatBuffer, waitFor: Seq[CLEvent])(implicit queue: CLCommandQueue): CLEvent = {
    val event = BufferUtils.createPointerBuffer(1)
    checkCLReturn(clEnqueueReadBuffer(queue, mem, toCLBool(blocking), offset, dest, waitFor.toPointerBuffer, event))

    event.getCLEventAt(0)
  }

  def enqueueReadInt(blocking: Boolean, offset: Long, dest: IntBuffer)(implicit queue: CLCommandQueue): Unit =
    checkCLReturn(clEnqueueReadBuffer(queue, mem, toCLBool(blocking), offset, dest, null, null))

  def enqueueReadInt(blocking: Boolean, offset: Long, dest: IntBuffer, waitFor: Seq[CLEvent])(implicit queue: CLCommandQueue): CLEvent = {
    val event = BufferUtils.createPointerBuffer(1)
    checkCLReturn(clEnqueueReadBuffer(queue, mem, toCLBool(blocking), offset, dest, waitFor.toPointerBuffer, event))

    event.getCLEventAt(0)
  }

  def enqueueWriteFloat(blocking: Boolean, offset: Long, src: FloatBuffer)(implicit queue: CLCommandQueue): Unit =
    checkCLReturn(clEnqueueWriteBuffer(queue, mem, toCLBool(blocking), offset, src, null, null))

  def enqueueWriteFloat(blocking: Boolean, offset: Long, src: FloatBuffer, waitFor: Seq[CLEvent])(implicit queue: CLCommandQueue): CLEvent = {
    val event = BufferUtils.createPointerBuffer(1)
    checkCLReturn(clEnqueueWriteBuffer(queue, mem, toCLBool(blocking), offset, src, waitFor.toPointerBuffer, event))

    event.getCLEventAt(0)
  }

  def enqueueWriteInt(blocking: Boolean, offset: Long, src: IntBuffer)(implicit queue: CLCommandQueue): Unit =
    checkCLReturn(clEnqueueWriteBuffer(queue, mem, toCLBool(blocking), offset, src, null, null))

  def enqueueWriteInt(blocking: Boolean, offset: Long, src: IntBuffer, waitFor: Seq[CLEvent])(implicit queue: CLCommandQueue): CLEvent = {
    val event = BufferUtils.createPointerBuffer(1)
    checkCLReturn(clEnqueueWriteBuffer(queue, mem, toCLBool(blocking), offset, src, waitFor.toPointerBuffer, event))

    event.getCLEventAt(0)
  }

  def enqueueCopyTo(dest: CLMem, offset: Long, destOffset: Long, size: Long)(implicit queue: CLCommandQueue): Unit =
    checkCLReturn(clEnqueueCopyBuffer(queue, mem, dest, offset, destOffset, size, null, null))

  def enqueueCopyTo(dest: CLMem, offset: Long, destOffset: Long, size: Long, waitFor: Seq[CLEvent])(implicit queue: CLCommandQueue): CLEvent = {
    val event = BufferUtils.createPointerBuffer(1)
    checkCLReturn(clEnqueueCopyBuffer(queue, mem, dest, offset, destOffset, size, waitFor.toPointerBuffer, event))

    event.getCLEventAt(0)
  }

  /**
   * `checkCLError` supplies `x`, which receives the map call's error code.
   */
  def enqueueMap(
    blocking: Boolean,
    flags:    Long,
    offset:   Long,
    size:     Long)(implicit queue: CLCommandQueue): ByteBuffer =
    checkCLError(x => clEnqueueMapBuffer(queue, mem, toCLBool(blocking), flags, offset, size, null, null, x))

  /**
   * A four-argument call resolves to the overload above, because Scala prefers an alternative that
   * needs no default arguments; this one is reached only when `waitFor` is passed.
   */
  def enqueueMap(
    blocking: Boolean,
    flags:    Long,
    offset:   Long,
    size:     Long,
    waitFor:  Seq[CLEvent] = Seq())(implicit queue: CLCommandQueue): (CLEvent, ByteBuffer) = {
    val event = BufferUtils.createPointerBuffer(1)
    val buff = checkCLError(x => clEnqueueMapBuffer(queue, mem, toCLBool(blocking), flags, offset, size, waitFor.toPointerBuffer, event, x))

    (event.getCLEventAt(0), buff)
  }

  def enqueueUnmap(
    mappedBuff: ByteBuffer
  )(implicit queue: CLCommandQueue): Unit = {
    checkCLReturn(clEnqueueUnmapMemObject(queue, mem, mappedBuff, null, null))
  }
  def enqueueUnmap(
    mappedBuff: ByteBuffer,
      waitFor:    Seq[CLEvent] = Seq()
  )(implicit queue: CLCommandQueue): CLEvent = {
    val event = BufferUtils.createPointerBuffer(1)
    checkCLReturn(clEnqueueUnmapMemObject(queue, mem, mappedBuff, waitFor.toPointerBuffer, event))

    event.getCLEventAt(0)
  }

  // Maps the whole buffer for writing, lets `update` fill it, then unmaps it.
  def initialize(update: ByteBuffer => Unit)(implicit queue: CLCommandQueue): Unit  = {
    // A blocking write-map from offset 0 over `sizeInBytes`, so `b` spans the whole buffer and is
    // ready before `update` runs.
    val b = checkCLError(x => clEnqueueMapBuffer(queue, mem, CL_TRUE, CL_MAP_WRITE, 0, sizeInBytes, null, null, x))
    // The writes reach the device only after this unmap. It is enqueued without waiting for it to
    // finish, so later commands on the same queue should follow it. It is enqueued even when
    // `update` throws, so the buffer does not stay mapped.
    try update(b) finally enqueueUnmap(b)
  }

  /**
   * Values are put in order, then `padding` fills the rest; e.g. a 16-byte buffer, `Seq(1f, 2f)`
   * and `Some(0f)` give 1, 2, 0, 0. With `None` the tail keeps whatever the mapping holds, and too
   * many values make `put` throw, after which the buffer is still unmapped.
   */
  def initializeFloat(values: Seq[Float], padding: Option[Float])(implicit queue: CLCommandQueue): Unit = {
    initialize { byteBuff =>
      val fb = byteBuff.asFloatBuffer
      values.foreach(fb.put(_))
      padding.foreach { pad =>
        while (fb.remaining > 0) fb.put(pad)
      }
    }
  }

  def initializeInt(values: Seq[Int], padding: Option[Int])(implicit queue: CLCommandQueue): Unit  = {
    initialize { byteBuff =>
      val ib = byteBuff.asIntBuffer
      values.foreach(ib.put(_))
      padding.foreach { pad =>
        while (ib.remaining > 0) ib.put(pad)
      }
    }
  }

  /**
   * `isValid` takes the same context monitor; the lock is reentrant, so the nested call does not
   * block, and the release is issued only while the handle reports valid.
   */
  override def release(): Unit = clContext.synchronized {
    if (isValid) {
      checkCLReturn(clReleaseMemObject(mem))
    }
  }

  override def content: CLMem = mem

  override def isValid: Boolean = clContext.synchronized { mem.isValid }
}
