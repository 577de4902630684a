/*
 * Declares a layout model as a named force whose string form is just its name.
 */
package com.dalvera.graph.layout.force

trait LayoutModel {
  def name: String
  def force: Force
  override def toString() = name
}
