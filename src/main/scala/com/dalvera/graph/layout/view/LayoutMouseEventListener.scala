/*
 * Turns mouse input into pan and zoom of the view. A left-button drag shifts center, other drags
 * and the wheel change scale, and each change calls updateScreen.
 */
package com.dalvera.graph.layout.view

import java.awt.event.{MouseEvent, MouseWheelEvent, MouseWheelListener}
import java.awt.{Component, Cursor, Point}

trait LayoutMouseEventListener extends MouseWheelListener {
  var center: (Float, Float)
  var scale: Float
  def updateScreen(): Unit

  /**
   * Holds the last pointer position. Press and every drag update it, so each drag step measures
   * movement since the previous event.
   */
  var mousePt = new Point(0, 0)

  def mousePressed(e: MouseEvent): Unit = {
    val src = e.getSource.asInstanceOf[Component]
    mousePt = e.getPoint
    if (e.getButton == MouseEvent.BUTTON1)
      src.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
    else
      src.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR))
  }

  def mouseReleased(e: MouseEvent): Unit = {
    val src = e.getSource.asInstanceOf[Component]
    src.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR))
  }

  def mouseDragged(e: MouseEvent): Unit = {
    val pt = e.getPoint
    val dx = pt.x - mousePt.x
    val dy = pt.y - mousePt.y
    // Drag events report no button, so the held button is read from the modifiers.
    if (javax.swing.SwingUtilities.isLeftMouseButton(e))
      // Dividing by scale converts pixels to view units. A 10-pixel drag at scale 0.5 moves center
      // 20 units the opposite way.
      center = (center._1 - dx / scale, center._2 - dy / scale)
    else
      // Dragging down 100 pixels lowers scale by 0.01. Scale never drops below 0.005.
      scale = math.max(0.005f, scale - dy * 0.0001f)
    mousePt = pt
    updateScreen()
  }

  override def mouseWheelMoved(e: MouseWheelEvent): Unit = {
    val delta = e.getWheelRotation
    // Each wheel notch changes scale by 0.005. Rotating away from the user gives a negative value,
    // so scale grows.
    scale = math.max(0.005f, scale - delta * 0.005f)
    updateScreen()
  }

}
