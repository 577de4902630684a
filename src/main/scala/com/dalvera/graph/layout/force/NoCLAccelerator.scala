package com.dalvera.graph.layout.force

import java.nio.{FloatBuffer, IntBuffer}

import com.dalvera.graph.util.Vector2d
import Gravity._

/**
  * NoCLAccelerator provides methods to calculate layout forces.
  * Loops work on primitives only and use preallocated variables, to avoid intermediate allocations.
  */
protected object NoCLAccelerator {

  import ForceBuilder._

  def compute(force: Force, scale: Float, gravity: Gravity, isNoOverlap: Boolean, isMultiPart: Boolean,
              layoutData: LayoutData, x: FloatBuffer, y: FloatBuffer, v0: Array[Float], center: Int => Vector2d, acc: FloatBuffer): Unit = {
    val nodes = layoutData.nodes
    val edges = layoutData.edges

    val nodeCount2 = nodes.nodeCount * 2

    // acc is interleaved: node i's x component is at 2i and its y component at 2i+1, so nodeCount
    // nodes use 2 * nodeCount slots.
    acc.rewind.limit(nodeCount2)
    while (acc.hasRemaining) {
      acc.put(0)
    }

    val partId = layoutData.nodes.partId
    // With a single part every pair interacts; otherwise only nodes with equal partId repel.
    val isSamePart: (Int, Int) => Boolean = if (isMultiPart && nodes.isMultiPart) (i, j) => partId.get(i) == partId.get(j)
    else (_, _) => true

    fillZeros(acc)

    // This must run first: its closing loop multiplies every entry of acc by nodeForceCoeff, which
    // is right only while acc holds nothing but node-node forces. Adding edge, drag or gravity
    // terms before it would scale them too.
    addNodeNodeForces(force, scale, isNoOverlap, nodes.nodeCount, nodes.weight, nodes.radius, isSamePart, x, y, acc)
    addEdgeForces(force, scale, nodes.nodeCount, x, y, nodes.radius, edges.offsets, edges.neighbors, edges.weights, acc)
    addNodeForce(force, gravity, isNoOverlap, nodes.nodeCount, nodes.dragWeight, x, y, v0, center, acc)
  }

  /**
   * Zeros the whole capacity, not just the current limit. It leaves position 0 and limit equal to
   * capacity.
   */
  private def fillZeros(buff: FloatBuffer): Unit = {
    buff.clear
    while (buff.hasRemaining) buff.put(0)
    buff.clear()
  }

  /**
    * Calculates forces between nodes
    *
    * @param force       force object
    * @param scale       force magnitude linear coefficient
    * @param isNoOverlap use no overlap repulsion
    * @param nodeCount   number of nodes
    * @param weight      weights buffer
    * @param radius      radius buffer
    * @param isSamePart  determines whether two nodes belong to the same graph part
    * @param x           x coordinates buffer
    * @param y           y coordinates buffer
    * @param acc         acceleration buffer (OUT)
    */
  def addNodeNodeForces(force: Force, scale: Float, isNoOverlap: Boolean, nodeCount: Int,
                        weight: FloatBuffer, radius: FloatBuffer, isSamePart: (Int, Int) => Boolean,
                        x: FloatBuffer, y: FloatBuffer, acc: FloatBuffer): Unit = {
    // Each unordered pair is visited once (j < i). The force is added to i and subtracted from j,
    // so every pair contributes equal and opposite amounts.
    var i = nodeCount - 1
    while (i >= 0) {
      val xi = x.get(i)
      val yi = y.get(i)
      var j = i - 1
      val wi = weight.get(i)

      var sx = 0f
      var sy = 0f

      if (isNoOverlap) {
        val ri = radius.get(i)
        while (j >= 0) {
          if (isSamePart(i, j)) {
            val dx = xi - x.get(j)
            val dy = yi - y.get(j)
            val wj = weight.get(j)
            val rij = ri + radius.get(j)
            // tinyValueSq keeps r above zero when two nodes share a position.
            val r = Math.sqrt(dx * dx + dy * dy + tinyValueSq).toFloat
            // Distance is measured between circle edges plus 2, clamped below by tinyValue. For r
            // = 10 and rij = 9, inv_r = 1/3. Overlapping nodes, for example r = 5 and rij = 9,
            // give 1/tinyValue: large but finite.
            val inv_r = 1 / Math.max(r - rij + 2, tinyValue).toFloat
            val ratio = rij * noOverlapMinDistanceCoeff / r
            var k = force.nodeForceAt(inv_r)
            if (force.isEdgeRepulsive) k *= wi * wj
            // The boost applies once centres are no farther apart than rij *
            // noOverlapMinDistanceCoeff.
            if (ratio >= 1) k *= force.noOverlapRepulsionBoost
            val fx: Float = dx * k
            val fy: Float = dy * k
            sx += fx
            sy += fy
            val j2x = 2 * j
            val j2y = j2x + 1
            acc.put(j2x, acc.get(j2x) - fx)
            acc.put(j2y, acc.get(j2y) - fy)
          }
          j -= 1
        }
      }
      else {
        while (j >= 0) {
          if (isSamePart(i, j)) {
            val dx = xi - x.get(j)
            val dy = yi - y.get(j)
            val wj = weight.get(j)
            val inv_r = 1 / Math.sqrt(dx * dx + dy * dy + tinyValueSq).toFloat
            var k = force.nodeForceAt(inv_r)
            if (force.isEdgeRepulsive) k *= wi * wj
            val fx: Float = dx * k
            val fy: Float = dy * k
            sx += fx
            sy += fy
            val j2x = 2 * j
            val j2y = j2x + 1
            acc.put(j2x, acc.get(j2x) - fx)
            acc.put(j2y, acc.get(j2y) - fy)
          }
          j -= 1
        }
      }
      val i2x = 2 * i
      val i2y = i2x + 1
      acc.put(i2x, acc.get(i2x) + sx)
      acc.put(i2y, acc.get(i2y) + sy)
      i -= 1
    }

    val nodeForceCoeff = force.nodeForceCoeff(scale)
    i = 2 * nodeCount - 1
    while (i >= 0) {
      acc.put(i, nodeForceCoeff * acc.get(i))
      i -= 1
    }

  }

  /**
    * Calculates forces between adjacent nodes. Forces are applied to both nodes connected with an edge
    *
    * @param force    force object
    * @param scale    force magnitude linear coefficient
    * @param nodeCount number of nodes
    * @param x        x coordinate buffer
    * @param y        y coordinate buffer
    * @param radius   radius buffer
    * @param offset   offset buffer
    * @param neighbor neighbor buffer
    * @param weight   weight buffer
    * @param acc      acceleration buffer (OUT)
    */
  def addEdgeForces(force: Force, scale: Float, nodeCount: Int,
                    x: FloatBuffer, y: FloatBuffer, radius: FloatBuffer, offset: IntBuffer, neighbor: IntBuffer,
                    weight: FloatBuffer, acc: FloatBuffer): Unit = {
    val edgeForceCoeff = force.edgeForceCoeff
    var i = 0
    while (i < nodeCount) {
      val xi = x.get(i)
      val yi = y.get(i)
      val ri = radius.get(i)
      // Adjacency is stored as offsets plus a neighbor list. Node i's edges are at indices
      // offset(i) until offset(i + 1), so offset needs nodeCount + 1 entries.
      var eIdx = offset.get(i)
      val eLast = offset.get(i + 1)

      var sx = 0f
      var sy = 0f
      while (eIdx < eLast) {
        val j = neighbor.get(eIdx)
        // prevents from duplicating calculations
        if (i < j) {
          val w = weight.get(eIdx)
          // Here dx points from i to j, the opposite of the node-node convention. A positive k
          // pulls the two nodes together.
          val dx = x.get(j) - xi
          val dy = y.get(j) - yi

          val r = Math.sqrt(dx * dx + dy * dy + tinyValueSq).toFloat
          val r_in = r - ri - radius.get(j)

          // Edge forces are added after node-node scaling, so only edgeForceCoeff applies to them.
          val k = edgeForceCoeff * force.edgeForceAt(r, r_in, w, scale)
          val fx: Float = k * dx
          val fy: Float = k * dy
          sx += fx
          sy += fy
          val j2x = 2 * j
          val j2y = j2x + 1
          acc.put(j2x, acc.get(j2x) - fx)
          acc.put(j2y, acc.get(j2y) - fy)
        }
        eIdx += 1
      }
      val i2x = 2 * i
      val i2y = i2x + 1
      acc.put(i2x, acc.get(i2x) + sx)
      acc.put(i2y, acc.get(i2y) + sy)
      i += 1
    }
  }

  /**
    * Adds drag forces and then gravity forces of the given gravity type.
    *
    * @param force    force object
    * @param gravity  gravity object
    * @param isNoOverlap use the no overlap drag boost
    * @param nodeCount number of nodes
    * @param dragWeight node drag weight buffer
    * @param x        x coordinate buffer
    * @param y        y coordinate buffer
    * @param v0       array of speeds in previous timestep
    * @param center   center function
    * @param acc      acceleration buffer (OUT)
    */
  def addNodeForce(force: Force, gravity: Gravity, isNoOverlap: Boolean, nodeCount: Int,
                   dragWeight: FloatBuffer, x: FloatBuffer, y: FloatBuffer, v0: Array[Float], center: (Int) => Vector2d,
                   acc: FloatBuffer): Unit = {
    val gravityCoeff = force.gravityCoeff(gravity.coeff)

    def addDragForce(): Unit = {
      var i = nodeCount - 1
      val defaultDragCoeff = force.dragCoeff * (if (isNoOverlap) force.noOverlapDragBoost else 1)
      while (i >= 0) {
        val dragForceCoeff = defaultDragCoeff * dragWeight.get(i)
        val i2x = 2 * i
        val i2y = i2x + 1
        // v0 uses the same interleaved layout as acc.
        acc.put(i2x, acc.get(i2x) + dragForceCoeff * v0(i2x))
        acc.put(i2y, acc.get(i2y) + dragForceCoeff * v0(i2y))
        i -= 1
      }
    }

    def addCircularGravityForce(): Unit = {
      var i = nodeCount - 1
      while (i >= 0) {
        val c = center(i)
        val dx = c.x - x.get(i)
        val dy = c.y - y.get(i)
        val r = Math.sqrt(dx * dx + dy * dy).toFloat
        val k = gravityCoeff * force.gravityForceAt(r)
        val i2x = 2 * i
        val i2y = i2x + 1
        acc.put(i2x, acc.get(i2x) + k * dx)
        acc.put(i2y, acc.get(i2y) + k * dy)
        i -= 1
      }
    }

    def addRectangleGravityForce(): Unit = {
      var i = nodeCount - 1
      while (i >= 0) {
        val c = center(i)
        val dx = c.x - x.get(i)
        val dy = c.y - y.get(i)
        val i2x = 2 * i
        val i2y = i2x + 1
        // Each axis is scaled by its own distance, so the x and y pulls are independent.
        acc.put(i2x, acc.get(i2x) + gravityCoeff * force.gravityForceAt(Math.abs(dx)) * dx)
        acc.put(i2y, acc.get(i2y) + gravityCoeff * force.gravityForceAt(Math.abs(dy)) * dy)
        i -= 1
      }
    }

    addDragForce()
    gravity.gravityType match {
      case Circular => addCircularGravityForce()
      case Rectangle => addRectangleGravityForce()
    }

  }

}
