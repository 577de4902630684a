/*
 * releaseAfter hands the wrapped content to a body, releasing it even if the body throws.
 */
package com.dalvera.lwjgl.opencl

trait AutoRelease[A] {

  def content: A

  def release(): Unit

  def releaseAfter[B](body: A => B): B = try {
    body(content)
  } finally {
    release
  }

  def isValid: Boolean
}
