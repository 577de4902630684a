package com.dalvera.graph.layout.force

import org.lwjgl.opencl.CLMem
import com.dalvera.lwjgl.opencl._

final case class CLEdgeMem(offset: CLMem, neighbor: CLMem, weight: CLMem) {

  def release(): Unit =
    // Releases all three buffers together; none should be used afterwards.
    List(offset, neighbor, weight) foreach { _.release() }
}
