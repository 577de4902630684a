package com.dalvera.graph.layout.force.lwjgl

import java.nio.IntBuffer

import org.lwjgl.BufferUtils

/** Three ints: index 1 holds the serial satisfaction, index 2 the completion flag. */
final class StateBuffer {
  /**
   * BufferUtils gives a direct buffer, which LWJGL needs for OpenCL transfers. The accessors never
   * read index 0.
   */
  val intBuff: IntBuffer = BufferUtils.createIntBuffer(3)
    .put(0, 0)
    .put(1, 0)
    .put(2, 0)

  /**
   * Three 4-byte ints.
   */
  def sizeInBytes = 3 * 4

  def serialSatisfaction: Int = intBuff.get(1)

  def isCompleted: Boolean = intBuff.get(2) != 0
}
