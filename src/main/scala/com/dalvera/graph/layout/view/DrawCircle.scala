/*
 * Draws outline and filled circles through two OpenGL display lists, each built once around a unit
 * circle at the origin. initDrawCircle must run with a current GL context before drawCircle or
 * drawCircleFilled. Each draw call then translates and scales its list into place, and release
 * frees both lists.
 */
package com.dalvera.graph.layout.view

import org.lwjgl.opengl.GL11
import GL11._
import scala.math._

trait DrawCircle {

  /**
   * Stays at -1 until initDrawCircle stores a generated list name.
   */
  private var nodeListIndex = -1
  private var nodeListIndexFilled = -1

  def initDrawCircle(segments: Int): Unit = {
    nodeListIndex = GL11.glGenLists(1)
    glNewList(nodeListIndex, GL_COMPILE)
    drawCircleInternal(0, 0, 1, segments)
    glEndList()

    nodeListIndexFilled = GL11.glGenLists(1)
    glNewList(nodeListIndexFilled, GL_COMPILE)
    drawCircleFilledInternal(0, 0, 1, segments)
    glEndList()
  }

  def release(): Unit = {
    GL11.glDeleteLists(nodeListIndex, 1)
    GL11.glDeleteLists(nodeListIndexFilled, 1)
  }

  private def drawCircleInternal(cx: Float, cy: Float, radius: Float, segments: Int) {
    // Rim points come from repeatedly rotating (x, y) by theta. For example, segments = 4 gives
    // (1,0), (0,1), (-1,0), (0,-1).
    val theta = 2 * Pi / segments
    val cos = math.cos(theta).toFloat
    val sin = math.sin(theta).toFloat
    var x = radius
    var y = 0f
    glBegin(GL_LINE_LOOP)
    for (_ <- 0 until segments) {
      glVertex2f(x + cx, y + cy)
      val t = x
      x = cos * x - sin * y
      y = sin * t + cos * y
    }
    glEnd()
  }

  private def drawCircleFilledInternal(cx: Float, cy: Float, radius: Float, segments: Int) {
    val theta = 2 * Pi / segments
    val cos = math.cos(theta).toFloat
    val sin = math.sin(theta).toFloat
    var x = radius
    var y = 0f
    glBegin(GL_TRIANGLE_FAN)
    glVertex2f(cx, cy)
    for (_ <- 0 until segments) {
      glVertex2f(x + cx, y + cy)
      val t = x
      x = cos * x - sin * y
      y = sin * t + cos * y
    }
    // Repeats the first rim vertex, which is (radius, 0) for the centre of 0, 0 that
    // initDrawCircle uses, so the last triangle closes the fan.
    glVertex2f(radius, 0)
    glEnd()
  }

  def drawCircle(cx: Float, cy: Float, radius: Float): Unit = {
    glPushMatrix()
    // Resetting to identity drops any earlier modelview transform, so cx and cy act directly as
    // coordinates under the projection. The push and pop pair restores the caller's matrix.
    glLoadIdentity()
    glTranslatef(cx, cy, 0)
    glScalef(radius, radius, 1)
    glCallList(nodeListIndex)
    glPopMatrix()
  }

  def drawCircleFilled(cx: Float, cy: Float, radius: Float): Unit = {
    glPushMatrix()
    glLoadIdentity()
    glTranslatef(cx, cy, 0)
    glScalef(radius, radius, 1)
    glCallList(nodeListIndexFilled)
    glPopMatrix()
  }
}
