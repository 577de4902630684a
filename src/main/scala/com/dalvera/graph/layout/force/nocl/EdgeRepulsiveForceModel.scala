/*
 * Computes all-pairs repulsion between nodes, then adds drag. Each outer index i visits only the
 * lower indices j < i, so every pair is computed once: i gains the pair force and j loses it. The
 * force totals of all nodes therefore sum to zero. With noOverlap set, pairs closer than their
 * scaled radius sum get a boosted force. The pair scale is sqrtNodeWeights(i) *
 * sqrtNodeWeights(j).
 */
package com.dalvera.graph.layout.force.nocl

import com.dalvera.graph._
import com.dalvera.graph.layout.{Float2Array, Float2Seq}

trait EdgeRepulsiveForceModel extends ForceModel {
  import layout.force.Force._

  @inline private def nodeForce(out: Float2Array, pos: Float2Seq, i: Int, x: Float, y: Float): Unit = {
      val di = sqrtNodeWeights(i)

      var sx = 0f
      var sy = 0f

      for (j <- (i - 1) to 0 by -1) {
        val dx = x - pos.x(j)
        val dy = y - pos.y(j)

        val dij = di * sqrtNodeWeights(j)

        val r = Math.sqrt(dx * dx + dy * dy + tinyValueSq).toFloat
        // With dx=3 and dy=4, and tinyValueSq ignored, r=5, so k = dij * nodeForceAt(0.2) and the
        // force is (3k, 4k).
        val k = dij * force.nodeForceAt(1f / r)
        val fx = dx * k
        val fy = dy * k

        sx += fx
        sy += fy

        out.x(j) -= fx
        out.y(j) -= fy
      }
      out.x(i) += sx
      out.y(i) += sy
  }

  @inline private def noOverlapNodeForce(out: Float2Array, pos: Float2Seq, i: Int, x: Float, y: Float): Unit = {
    val di = sqrtNodeWeights(i)

    var sx = 0f
    var sy = 0f

    val ndata = radius

    val radiusI = ndata(i)

    for (j <- (i - 1) to 0 by -1) {
      val dx = x - pos.x(j)
      val dy = y - pos.y(j)
      val dij = di * sqrtNodeWeights(j)

      val inv_r = 1f / Math.sqrt(dx*dx + dy*dy + tinyValueSq).toFloat

      val minDist = radiusI + ndata(j)

      // With radii 2 and 3, coefficient 1 and distance 4, the ratio is 1.25, so the pair gets the
      // boost.
      val ratio = minDist * noOverlapMinDistanceCoeff * inv_r

      // Overlapping nodes get a boosted repulsion
      val k = dij * force.nodeForceAt(inv_r) * (if (ratio >= 1f) force.noOverlapRepulsionBoost else 1f)

      val fx = dx * k
      val fy = dy * k

      sx += fx
      sy += (fy)
      out.x(j) -= fx
      out.y(j) -= fy
    }
    out.x(i) += sx
    out.y(i) += sy
  }

  @noinline override def nodeForces(out: Float2Array, pos: Float2Seq, vel: Float2Seq, noOverlap: Boolean): Unit = {
      val N = pos.length

      val px = pos.x
      val py = pos.y

      // The helpers accumulate into out with += and -=, so it must start at zero.
      out.fillZero()

      // Node force
      if (noOverlap) {
        for (i <- (N-1) to 0 by -1) {
          noOverlapNodeForce(out, pos, i, px(i), py(i))
        }
      } else {
        for (i <- (N-1) to 0 by -1) {
          nodeForce(out, pos, i, px(i), py(i))
        }
      }

      dragForce(out, pos, vel, noOverlap)
  }
}
