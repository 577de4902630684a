/*
 * Advances a force-directed layout by one fourth-order Runge–Kutta step over node positions and
 * velocities, then adapts the global and per-node time steps. integrate copies positions (divided
 * by the adapter's scale unit) and velocities into a reusable Buffers set. It then alternates
 * Accelerator.compute calls on the calling thread with Futures that build the next intermediate
 * positions, awaiting each Future before its outputs are read. The last Future writes the new node
 * positions and part arrangement while the caller computes the final acceleration, velocities and
 * swing. It returns the updated global step and a convergence flag.
 */
package com.dalvera.graph.layout.force

import java.nio.FloatBuffer

import com.dalvera.graph.layout.force.LayoutNodeData._
import com.dalvera.graph.util.Vector2d
import scala.concurrent._
import scala.concurrent.duration.Duration

object Integrator {

  /**
   * Scratch storage reused across calls. Array sizes follow p1x.capacity() rather than nodeCount,
   * so they match whatever capacity nodeFloatBuffer gives; kv buffers and v0 hold interleaved
   * pairs, x at 2i and y at 2i+1.
   */
  class Buffers(nodeCount: Int) {
    val p0x: FloatBuffer = nodeFloatBuffer(nodeCount)
    val p0y: FloatBuffer = nodeFloatBuffer(nodeCount)
    val p1x: FloatBuffer = nodeFloatBuffer(nodeCount)
    val p1y: FloatBuffer = nodeFloatBuffer(nodeCount)
    val p2x: FloatBuffer = nodeFloatBuffer(nodeCount)
    val p2y: FloatBuffer = nodeFloatBuffer(nodeCount)
    val maxNodeCount = p1x.capacity()
    val kv1: FloatBuffer = nodeFloatBuffer(2 * maxNodeCount)
    val kv2: FloatBuffer = nodeFloatBuffer(2 * maxNodeCount)
    val kv3: FloatBuffer = nodeFloatBuffer(2 * maxNodeCount)
    val kv4: FloatBuffer = nodeFloatBuffer(2 * maxNodeCount)
    val kp2x = new Array[Float](maxNodeCount)
    val kp2y = new Array[Float](maxNodeCount)
    val kp3x = new Array[Float](maxNodeCount)
    val kp3y = new Array[Float](maxNodeCount)
    val swing = new Array[Float](maxNodeCount)
    val v0 = new Array[Float](2 * maxNodeCount)

    /**
     * Contents are not erased: FloatBuffer.clear only resets position and limit, and the Float
     * arrays are left untouched.
     */
    def clear(): Unit =
      List(p0x, p0y, p1x, p1y, p2x, p2y, kv1, kv2, kv3, kv4).foreach(_.clear())
  }

  /**
   * Zero-size instance; integrate's require accepts it only when nodeCount does not exceed its
   * capacity.
   */
  val emptyBuffers = new Buffers(0)

  /**
   * Per-step move, in scaled units, that any free node must stay under for the step to count as
   * converged; 63 nodes give 0.05, 64 give 0.25.
   */
  private def maxMoveForConvergence(nodeCount: Int) = if (nodeCount < 64) 0.05f else 0.25f

  /**
   * Returns a factor to multiply the velocity by, not the clipped velocity: limit 2 with (3,4)
   * gives speed 5, factor 0.4, so (1.2,1.6). A zero speed with a non-negative limit takes the
   * first branch, so there is no division by zero.
   */
  private def limitSpeed(limit: Float, vx: Float, vy: Float): Float = {
    val speed = Vector2d.norm(vx, vy)
    if (speed <= limit) 1f else limit / speed
  }

  /**
   * Every stage writes into buff, so one Buffers instance cannot serve two calls running at once;
   * centerUpdated decides whether adapter centres are recomputed after nodes move.
   */
  def integrate[ID, NODE <: ForceLayoutNode[ID]](accelerator: Accelerator[ID, NODE], globalStep: Float,
      centerUpdated: Boolean, adapter: ForceLayoutAdapter[ID, NODE], buff: Buffers)
      (implicit executor: ExecutionContext): (Float, Boolean) = {
    val scaleUnit = adapter.scaleUnit
    val invScaleUnit = 1f / scaleUnit
    val nodeCount = accelerator.nodeCount
    val nodes = adapter.nodes
    // Throws IllegalArgumentException when the accelerator and adapter disagree on node count or
    // buff is too small.
    require(buff.maxNodeCount >= nodeCount && nodeCount == nodes.length)
    val speedController = SpeedController(accelerator.noOverlap)
    val maxMoveConstraint = maxMoveForConvergence(nodeCount)
    // Multi-part layouts get each node's own part centre through partIds, others one shared
    // centre; both are scaled like the buffered positions. The function is built once, so centre
    // updates made later in this call only take effect next call.
    val center: Int => Vector2d =
      adapter match {
        case mp: MultiPartForceLayoutAdapter[_, _] if mp.partCount > 1 && accelerator.multiPartOption.isDefined =>
          val centers = mp.partCenters.map { case Vector2d(x, y) => new Vector2d(x * invScaleUnit, y * invScaleUnit) }
          val partIds = mp.partIds
          i => centers(partIds(i))
        case _ =>
          val scaledCenter = new Vector2d(adapter.center.x * invScaleUnit, adapter.center.y * invScaleUnit)
          _ => scaledCenter
      }
    buff.clear()
    val p0x = buff.p0x
    val p0y = buff.p0y
    val v0 = buff.v0
    // With scaleUnit 10, node.x 50 is stored as 5.
    var i = 0
    while (i < nodeCount) {
      val i2 = 2 * i
      val node = nodes(i)
      val data = node.data
      p0x.put(i, node.x * invScaleUnit)
      p0y.put(i, node.y * invScaleUnit)
      v0(i2) = data.vx
      v0(i2 + 1) = data.vy
      i += 1
    }
    // Half-step positions p0 + h/2·v0, built in parallel with kv1 at p0; fixed or selected nodes
    // stay at p0. It also sets each node's speed limit from its incoming velocity, which all later
    // stages read.
    val p1Future = Future {
      val p1x = buff.p1x
      val p1y = buff.p1y
      var i = nodeCount - 1
      while (i >= 0) {
        val node = nodes(i)
        val data = node.data
        val i2 = 2 * i
        val v0x = v0(i2)
        val v0y = v0(i2 + 1)
        if (node.fixed || node.selected) {
          p1x.put(i, p0x.get(i))
          p1y.put(i, p0y.get(i))
        } else {
          val h2 = 0.5f * data.step
          p1x.put(i, p0x.get(i) + h2 * v0x)
          p1y.put(i, p0y.get(i) + h2 * v0y)
        }
        data.speedLimit = speedController.speedLimit(v0x, v0y)
        i -= 1
      }
      (p1x, p1y)
    }
    val kv1 = buff.kv1
    accelerator.compute(p0x, p0y, v0, center, kv1)
    // Needs kv1 and the speed limits that p1Future sets, so it starts only after both.
    val (p1x, p1y) = Await.result(p1Future, Duration.Inf)
    // Second slope: velocity v0 + h/2·kv1, speed-limited, and p2 = p0 + h/2 times it. Fixed or
    // selected nodes get a zero slope and stay put.
    val p2Future = Future {
      val p2x = buff.p2x
      val p2y = buff.p2y
      val kp2x = buff.kp2x
      val kp2y = buff.kp2y
      var i = nodeCount - 1
      while (i >= 0) {
        val node = nodes(i)
        val data = node.data
        if (node.fixed || node.selected) {
          kp2x(i) = 0f
          kp2y(i) = 0f
          p2x.put(i, p0x.get(i))
          p2y.put(i, p0y.get(i))
        } else {
          val i2 = 2 * i
          val h2 = 0.5f * data.step
          var kp2x_i = v0(i2) + h2 * kv1.get(i2)
          var kp2y_i = v0(i2 + 1) + h2 * kv1.get(i2 + 1)
          val k = limitSpeed(data.speedLimit, kp2x_i, kp2y_i)
          kp2x_i *= k
          kp2y_i *= k
          kp2x(i) = kp2x_i
          kp2y(i) = kp2y_i
          p2x.put(i, p0x.get(i) + h2 * kp2x_i)
          p2y.put(i, p0y.get(i) + h2 * kp2y_i)
        }
        i -= 1
      }
      (p2x, p2y, kp2x, kp2y)
    }
    val kv2 = buff.kv2
    accelerator.compute(p1x, p1y, v0, center, kv2)
    // Must start only after the kv2 compute returns, since it overwrites the p1 buffers that
    // compute reads. Third slope v0 + h/2·kv2, limited, gives a full-step p3. It runs alongside
    // p2Future, and the two write different buffers.
    val p3Future = Future {
      // p1 buffers are no longer needed and are reused for p3
      val p3x = buff.p1x
      val p3y = buff.p1y
      val kp3x = buff.kp3x
      val kp3y = buff.kp3y
      var i = nodeCount - 1
      while (i >= 0) {
        val node = nodes(i)
        val data = node.data
        if (node.fixed || node.selected) {
          kp3x(i) = 0f
          kp3y(i) = 0f
          p3x.put(i, p0x.get(i))
          p3y.put(i, p0y.get(i))
        } else {
          val ix = 2 * i
          val iy = ix + 1
          val h = data.step
          val h2 = 0.5f * h
          var kp3x_i = v0(ix) + h2 * kv2.get(ix)
          var kp3y_i = v0(iy) + h2 * kv2.get(iy)
          val k = limitSpeed(data.speedLimit, kp3x_i, kp3y_i)
          kp3x_i *= k
          kp3y_i *= k
          kp3x(i) = kp3x_i
          kp3y(i) = kp3y_i
          p3x.put(i, p0x.get(i) + h * kp3x_i)
          p3y.put(i, p0y.get(i) + h * kp3y_i)
        }
        i -= 1
      }
      (p3x, p3y, kp3x, kp3y)
    }
    val (p2x, p2y, kp2x, kp2y) = Await.result(p2Future, Duration.Inf)
    val kv3 = buff.kv3
    accelerator.compute(p2x, p2y, v0, center, kv3)
    val (p3x, p3y, kp3x, kp3y) = Await.result(p3Future, Duration.Inf)
    // New positions use the RK4 weights 1/6 on v0 and kp4 and 1/3 on kp2 and kp3, where kp4 = v0 +
    // h·kv3 is limited. The result is scaled back into node.x and node.y. Any selected node, or
    // any move above maxMoveConstraint, makes the result false. It does not touch the p3 buffers
    // the caller reads for kv4.
    val p4Future = Future {
      var isConverged = true
      var isSelectedNode = false
      var i = nodeCount - 1
      while (i >= 0) {
        val node = nodes(i)
        val data = node.data
        val selected = node.selected
        if (node.fixed || selected) {
          if (selected) {
            isSelectedNode = true
            isConverged = false
          }
        } else {
          val ix = 2 * i
          val iy = ix + 1
          val h = data.step
          val v0x = v0(ix)
          val v0y = v0(iy)
          var kp4x_i = v0x + h * kv3.get(ix)
          var kp4y_i = v0y + h * kv3.get(iy)
          val k = limitSpeed(data.speedLimit, kp4x_i, kp4y_i)
          kp4x_i *= k
          kp4y_i *= k
          val dx = h * (0.16666667f * (v0x + kp4x_i) + 0.33333334f * (kp2x(i) + kp3x(i)))
          val dy = h * (0.16666667f * (v0y + kp4y_i) + 0.33333334f * (kp2y(i) + kp3y(i)))
          if (isConverged && Vector2d.norm(dx, dy) > maxMoveConstraint) {
            isConverged = false
          }
          node.x += dx * scaleUnit
          node.y += dy * scaleUnit
        }
        i -= 1
      }

      // Runs after the nodes have moved, so the centres reflect new positions.
      if (centerUpdated) {
        adapter match {
          case mp: MultiPartForceLayoutAdapter[_, _] if mp.partCount > 1 && accelerator.multiPartOption.isDefined =>
            mp.updatePartCenters()
          case _ =>
            adapter.updateCenter()
        }
      }

      // Parts are re-laid out when an order is set and no node is selected. With no order and a
      // selected node, part centres follow the user's drag. Any other combination leaves parts
      // alone.
      adapter match {
        case mp: MultiPartForceLayoutAdapter[_, _] if mp.partCount > 1 && accelerator.multiPartOption.isDefined =>
          val multiPartOption = accelerator.multiPartOption.get
          multiPartOption.isDownwardOrderOption match {
            case Some(isDescending) if !isSelectedNode =>
              val maxWidth = mp.defaultMaxWidth(accelerator.layoutModel, accelerator.scale)
              val partSpacing = mp.defaultPartSpacing(accelerator.layoutModel, accelerator.scale)
              mp.arrangeNodesByParts(
                multiPartOption.width * maxWidth,
                multiPartOption.spacing * partSpacing,
                isDescending)
            case None if isSelectedNode =>
              mp.updatePartCentersMovedByUser()
            case _ =>
          }
        case _ =>
      }

      isConverged
    }
    val kv4 = buff.kv4
    accelerator.compute(p3x, p3y, v0, center, kv4)
    val swing = buff.swing
    var swSum = 0f
    var trSum = 0f
    i = nodeCount - 1
    // Velocity update v0 + h(1/6(kv1+kv4) + 1/3(kv2+kv3)), speed-limited. Swing |v0−v1| measures
    // oscillation and traction |v0+v1| steady motion. Both are weighted by degree but at least 1,
    // so an isolated node counts once. Fixed and selected nodes lose their velocity.
    while (i >= 0) {
      val ix = 2 * i
      val iy = ix + 1
      val node = nodes(i)
      val data = node.data
      if (node.fixed || node.selected) {
        data.vx = 0f
        data.vy = 0f
        swing(i) = 0f
      } else {
        val h = data.step
        val v0x = v0(ix)
        val v0y = v0(iy)
        var v1x = v0x + h * (0.16666667f * (kv1.get(ix) + kv4.get(ix)) + 0.33333334f * (kv2.get(ix) + kv3.get(ix)))
        var v1y = v0y + h * (0.16666667f * (kv1.get(iy) + kv4.get(iy)) + 0.33333334f * (kv2.get(iy) + kv3.get(iy)))
        val k = limitSpeed(data.speedLimit, v1x, v1y)
        v1x *= k
        v1y *= k
        val w = math.max(adapter.degree(i), 1f)
        val sw = w * Vector2d.norm(v0x - v1x, v0y - v1y)
        val tr = w * Vector2d.norm(v0x + v1x, v0y + v1y)
        swSum += sw
        trSum += tr
        data.vx = v1x
        data.vy = v1y
        swing(i) = sw
      }
      i -= 1
    }
    // Scales the global step using the model's jitter tolerance, total swing and half the total
    // traction.
    val globalStep2 = StepController.globalStepUpdated(globalStep, getJitterTolerance(accelerator), swSum, 0.5f * trSum)
    // Awaited before steps are rewritten, because p4Future still reads data.step.
    val isConverged = Await.result(p4Future, Duration.Inf)
    i = nodeCount - 1
    while (i >= 0) {
      // Each node's step follows the new global step and its own swing.
      nodes(i).data.step = StepController.timeStep(globalStep2, swing(i))
      i -= 1
    }
    (globalStep2, isConverged)
  }

  /**
   * noOverlap overrides the model with 0.25. Otherwise each model and its edge variant share a
   * value.
   */
  def getJitterTolerance(accelerator: Accelerator[_, _]): Float = {
    if (accelerator.noOverlap) {
      0.25f
    } else {
      accelerator.layoutModel match {
        case SpringElectricModel => 0.9f
        case SpringElectricEdgeModel => 0.9f
        case WeakClusteringModel => 1.0f
        case WeakClusteringEdgeModel => 1.0f
        case StrongClusteringModel => 0.80f
        case StrongClusteringEdgeModel => 0.80f
        case FruchtermanReingoldModel => 0.8f
        case FruchtermanReingoldEdgeModel => 0.80f
      }
    }
  }
}
