/*
 * Axis-aligned rectangle given by its edge coordinates, with its size, midpoint and a translated
 * copy derived from them.
 */
package com.dalvera.graph.util

case class Rectangle2d(left: Float, top: Float, right: Float, bottom: Float) {
  def width: Float = right - left
  def height: Float = bottom - top

  def center: Vector2d = Vector2d((left + right) * 0.5f,(top + bottom) * 0.5f)
  def moved(dx: Float, dy: Float) = Rectangle2d(left + dx, top + dy, right + dx, bottom + dy)
}
