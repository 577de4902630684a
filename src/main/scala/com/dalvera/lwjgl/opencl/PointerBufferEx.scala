/*
 * Adds helpers to an LWJGL PointerBuffer for looking up an event by index and advancing the
 * position.
 */
package com.dalvera.lwjgl.opencl

import org.lwjgl.opencl._

class PointerBufferEx(ptr: org.lwjgl.PointerBuffer) {
  def getCLEventAt(index: Int)(implicit queue: CLCommandQueue): CLEvent = {
    require(index < ptr.limit())
    queue.getCLEvent(ptr.get(index))
  }

  def increasePosition() = ptr.position(ptr.position + 1)
}
