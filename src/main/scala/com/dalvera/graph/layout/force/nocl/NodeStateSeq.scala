/*
 * Presents paired position and velocity sequences as one indexed sequence holding an (x, y, vx,
 * vy) tuple per node.
 */
package com.dalvera.graph.layout.force.nocl

import com.dalvera.graph.layout.Float2Seq

trait NodeStateSeq extends IndexedSeq[(Float, Float, Float, Float)] {
  def pos: Float2Seq
  def vel: Float2Seq
  def apply(idx: Int) = {
    val (x, y) = pos(idx)
    val (vx, vy) = vel(idx)
    (x, y, vx, vy)
  }
}
