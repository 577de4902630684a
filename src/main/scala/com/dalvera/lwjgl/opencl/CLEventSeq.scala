/*
 * Treats a sequence of OpenCL events as one releasable unit that can pack its event pointers into
 * a buffer, wait for all of them, and release or validity-check them together. Release and the
 * validity check lock on the first event's context.
 */
package com.dalvera.lwjgl.opencl

import org.lwjgl.{BufferUtils, PointerBuffer}
import org.lwjgl.opencl.CL10._
import org.lwjgl.opencl.{CLContext, CLEvent}

class CLEventSeq(events: Seq[CLEvent])
  extends AutoRelease[Seq[CLEvent]] {

  /**
   * Returns null for an empty sequence, which is why release and isValid check for emptiness
   * first.
   */
  def clContext : CLContext = if (events.nonEmpty) events(0).getParent else null

  def toPointerBuffer: PointerBuffer =  {
    if (events.isEmpty) null else {
      val b = BufferUtils.createPointerBuffer(events.length)
      events foreach { e =>
        b.put(e.getPointer)
      }
      // Flipping resets the position to zero so the buffer is read from its first pointer.
      b.flip()
    }
  }

  def waitForEvents(): Seq[CLEvent] = {
    if (events.nonEmpty)
      // Skipped when empty, because clWaitForEvents rejects a count of zero.
      checkCLReturn(clWaitForEvents(events.toPointerBuffer))
    events
  }

  override def content = events

  override def release(): Unit = if (events.nonEmpty) {
    clContext.synchronized {
      events foreach { e => checkCLReturn(clReleaseEvent(e)) }
    }
  }

  /**
   * An empty sequence counts as valid.
   */
  override def isValid = if (events.nonEmpty) clContext.synchronized { events.forall(_.isValid) } else true
}
