/*
 * Computes per-node accelerations for a force-directed graph layout by summing four terms into an
 * output array indexed like the nodes: pairwise node forces, velocity drag, edge forces and an
 * optional pull toward a center. accel runs nodeForces before edgeForces. nodeForces clears the
 * output, and dragForce then scales whatever it holds, so the edge and gravity terms added
 * afterwards are not scaled. The companion apply precomputes per-node weight square roots, radii
 * and drag weights once.
 */
package com.dalvera.graph.layout.force.nocl

import com.dalvera.graph.layout.force.Force
import com.dalvera.graph.layout._

trait ForceModel {
  @inline def graph: Graph[_]

  @inline def force: Force

  @inline def sqrtNodeWeights: IndexedSeq[Float]

  @inline def dragWeights: IndexedSeq[Float]

  @inline def radius: IndexedSeq[Float]

  @noinline def accel(out: Float2Array, nodes: NodeStateSeq, scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean): Unit = {
    require(out.length == nodes.length)
    nodeForces(out, nodes.pos, nodes.vel, scale, noOverlap)
    edgeForces(out, nodes.pos, scale, gravity, center)
  }

  // vel used for drag force
  @noinline def nodeForces(out: Float2Array, pos: Float2Seq, vel: Float2Seq, scale: Float, noOverlap: Boolean): Unit = {
    val px = pos.x
    val py = pos.y
    val tinyValueSq = Force.tinyValueSq
    // Clearing is required because every pair writes into both nodes' entries with += and -=.
    out.fillZero()

    FastLoop.indices(pos.length) { i =>
      val (x, y) = (px(i), py(i))
      val wi = sqrtNodeWeights(i)
      var (sx, sy) = (0f, 0f)

      if (noOverlap) {
        val ri = radius(i)

        // Each unordered pair is visited once, with j below i, and the pair's force goes to i with
        // its negation to j, keeping the two equal and opposite.
        FastLoop.indicesReversed(i) { j =>
          val (dx, dy) = (x - px(j), y - py(j))
          val wj = sqrtNodeWeights(j)
          val rj = radius(j)

          // tinyValueSq keeps the inverse distance finite when two nodes sit at the same point.
          val inv_r = 1f / math.sqrt(dx * dx + dy * dy + tinyValueSq).toFloat
          // ratio >= 1 means the nodes are no farther apart than their scaled summed radii; for
          // example, radii 3 and 2 at distance 10 give ratio 0.5 times noOverlapMinDistanceCoeff.
          val ratio = (ri + rj) * Force.noOverlapMinDistanceCoeff * inv_r

          // With repulsive edges the pair is weighted by wi*wj, the square root of the product of
          // the two node weights; otherwise only the overlap boost applies.
          val noOverlapCoeff = if (force.isEdgeRepulsive) {
            if (ratio >= 1f) force.noOverlapRepulsionBoost * wi * wj
            else wi * wj
          } else {
            if (ratio >= 1f) force.noOverlapRepulsionBoost
            else 1.0f
          }

          val k = force.nodeForceAt(inv_r) * noOverlapCoeff
          val (fx, fy) = (dx * k, dy * k)

          sx += fx
          sy += fy
          out.x(j) -= fx
          out.y(j) -= fy
        }

      } else {
        FastLoop.indicesReversed(i) { j =>
          val (dx, dy) = (x - px(j), y - py(j))

          val inv_r = 1f / math.sqrt(dx * dx + dy * dy + tinyValueSq).toFloat
          val k = if (force.isEdgeRepulsive)
            // Example: node weights 4 and 9 give 2 * 3 = 6.
            force.nodeForceAt(inv_r) * wi * sqrtNodeWeights(j)
          else
            force.nodeForceAt(inv_r)
          val (fx, fy) = (dx * k, dy * k)

          sx += fx
          sy += fy
          out.x(j) -= fx
          out.y(j) -= fy
        }
      }
      out.x(i) += sx
      out.y(i) += sy
    }

    dragForce(out, pos, vel, scale, noOverlap)
  }

  /**
   * Rewrites each entry in place as nodeForceCoeff times the summed node force, plus the node's
   * velocity times a per-node drag weight. In no-overlap mode the drag coefficient is boosted.
   * This must run after all pair forces are summed.
   */
  @inline final protected def dragForce(out: Float2Array, pos: Float2Seq, vel: Float2Seq, scale: Float, noOverlap: Boolean): Unit = {
    val nodeForceCoeff = force.nodeForceCoeff(scale)
    val defaultDragCoeff = if (noOverlap) force.dragCoeff * force.noOverlapDragBoost else force.dragCoeff

    FastLoop.indices(pos.length) { i =>
      val dragForceCoeff = defaultDragCoeff * dragWeights(i)
      out.x(i) = nodeForceCoeff * out.x(i) + dragForceCoeff * vel.x(i)
      out.y(i) = nodeForceCoeff * out.y(i) + dragForceCoeff * vel.y(i)
    }
  }

  /**
   * Adds edge and gravity terms to out without clearing it, so it expects nodeForces to have
   * filled out already.
   */
  @noinline def edgeForces(out: Float2Array, pos: Float2Seq, scale: Float, gravity: Float, center: (Float, Float)): Unit = {
    val edgeForceCoeff = force.edgeForceCoeff
    val gravityCoeff = force.gravityCoeff(gravity)
    val cx = center._1
    val cy = center._2
    val tinyValueSq = Force.tinyValueSq

    FastLoop.indices(pos.length) { i =>
      val radiusI = radius(i)
      val (x, y) = (pos.x(i), pos.y(i))
      var edges = graph.edgesOf(i)
      var (sx, sy) = (0f, 0f)

      while (edges.nonEmpty) {
        val e = edges.head
        val j = e.target

        // Only edges to a higher index are handled, so an edge listed under both endpoints counts
        // once and a self-loop is skipped.
        if (i < j) {
          val (dx, dy) = (pos.x(j) - x, pos.y(j) - y)
          val r = math.sqrt(dx * dx + dy * dy + tinyValueSq).toFloat
          // Gap between the two nodes' boundaries, which is negative when their radii overlap.
          val r_in = r - radiusI - radius(j)
          val k = edgeForceCoeff * force.edgeForceAt(r, r_in, e.weight, scale)
          val (fx, fy) = (k * dx, k * dy)

          sx += fx
          sy += fy
          out.x(j) -= fx
          out.y(j) -= fy
        }

        edges = edges.tail
      }

      // Gravity acts along the vector from the node to center and is skipped entirely when its
      // coefficient is not positive.
      if (gravityCoeff > 0f) {
        val (dx, dy) = (cx - x, cy - y)
        val r = math.sqrt(dx * dx + dy * dy + tinyValueSq).toFloat
        val k = gravityCoeff * force.gravityForceAt(r)
        sx += k * dx
        sy += k * dy
      }

      out.x(i) += sx
      out.y(i) += sy
    }
  }

  override def toString(): String = s"ForceModel($force)"
}

object ForceModel {
  def apply(_graph: Graph[_], _force: Force): ForceModel = {
    // Square roots are taken once here, so the pairwise loop multiplies stored values instead of
    // calling sqrt for every pair.
    val _sqrtNodeWeights = _graph.nodeWeights.map(math.sqrt(_).toFloat)
    val _radius = _graph.radii
    val _dragWeights = Force.dragWeights(_graph)

    new ForceModel {
      def graph = _graph

      def force = _force

      def sqrtNodeWeights = _sqrtNodeWeights

      def dragWeights = _dragWeights

      def radius = _radius
    }
  }
}
