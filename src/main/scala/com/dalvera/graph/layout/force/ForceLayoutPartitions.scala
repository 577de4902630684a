/*
 * Lays out a graph by splitting it into parts, running one force layout per part in parallel, and
 * then packing the finished parts into rows of one shared position array. The lazily built part
 * layouts report progress through one shared listener. That listener folds the parts' iterations
 * into an overall count and forwards at most the configured rate of callbacks. Settings and
 * control calls are passed on to every part before this layout's own handling. The combined
 * positions are rebuilt after each run and, when intermediate positions are wanted, on throttled
 * progress callbacks.
 */
package com.dalvera.graph.layout.force

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.Executors

import com.dalvera.graph.layout.{Float2Seq, Graph}

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutorService, Future}
import scala.language.reflectiveCalls

trait ForceLayoutPartitions[ID] extends ForceLayoutSupport[ID] {
  import math._

  protected def createPartLayout(g: Graph[ID], p: Float2Seq): ForceLayout[ID]

  /**
   * Lazy because the listener below reads partLayouts itself; that read only happens once parts
   * are running, after this value is set.
   */
  lazy val partLayouts: IndexedSeq[ForceLayout[ID]] = {

    val partitionListener = new ForceLayoutListener {

      val lastCallbackTime = new AtomicLong(System.nanoTime())

      private def update(maxIterations: Int,
                         useIntermediatePos: Boolean): Unit = {
        val totalIterations =
          // Overall iteration is the node-weighted mean of the parts' iterations, using integer
          // division; parts of 3 and 1 nodes at iterations 10 and 4 give (30 + 4) / 4 = 8.
          partLayouts.map(part => part.iteration * part.graph.nodeCount).sum / graph.nodeCount
        setIteration(totalIterations)
        // Parts call in from the shared callback thread, but the time check and the position
        // rebuild are guarded so that only one caller runs them at a time.
        synchronized {
          // Minimum nanoseconds between forwarded callbacks; a rate of 10 per second gives
          // 100,000,000. Progress arriving sooner is dropped, not queued.
          val callbackTimePeriod = (1e9 / listenerRate).toLong
          val curTime = System.nanoTime()
          val isCallbackNeed: Boolean = if (curTime - lastCallbackTime.get >= callbackTimePeriod) {
            lastCallbackTime.set(curTime)
            true
          } else {
            false
          }
          if (isCallbackNeed) {
            if (useIntermediatePos) {
              updateOverallPositions()
            }
            callListeners(false, maxIterations, useIntermediatePos)
          }
        }
      }

      override def layoutUpdated(source: ForceLayout[ID],
                                 maxIterations: Int,
                                 useIntermediatePos: Boolean): Boolean = {
        update(maxIterations, useIntermediatePos)
        false
      }

      override def layoutFinished(source: ForceLayout[ID],
                                  maxIterations: Int,
                                  useIntermediatePos: Boolean): Unit =
        update(maxIterations, useIntermediatePos)
    }

    // Ties on node count go to the part with more edges; the largest part comes first and anchors
    // the packing below.
    val partGraphs = graph.split()
      .map(_.nodeWeightUpdated())
      .sortWith((g1, g2) => {
        // NOTE: bigger first!
        g1.nodeCount > g2.nodeCount ||
          (g1.nodeCount == g2.nodeCount && g1.edgeCount > g2.edgeCount)
      })
    val partPositions = partGraphs.map(g => {
      // Each part starts from the whole graph's initial positions of its own nodes; get throws if
      // a part node is absent from the whole graph.
      Float2Seq(g.nodeIds.map(id => initialPos(graph.indexOptionOf(id).get)))
    })
    partGraphs.zip(partPositions).map { case (g, p) =>
      // All parts share one single-threaded context, so their listener callbacks run one after
      // another.
      createPartLayout(g, p).setListenerExecContext(callbackContext).addListener(partitionListener)
    }
  }

  /**
   * Combined positions, written in place by updateOverallPositions and indexed like the whole
   * graph.
   */
  private val positions: Array[(Float, Float)] = initialPos.toArray

  /**
    * Thread pool for the part layouts, using one thread fewer than the
    * available processors but at least two.
    */
  private val layoutPool: ExecutionContextExecutorService =
    ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(max(2, Runtime.getRuntime.availableProcessors - 1)))

  /**
   * Single thread on which every part's listener callbacks run.
   */
  private val callbackContext = ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor)

  _pos set positions

  /**
    * @inheritdoc
    */
  override def release(): Unit = synchronized {
    // Pools are shut down before the parts are released; tasks already submitted still finish.
    layoutPool.shutdown()
    callbackContext.shutdown()
    partLayouts.foreach(_.release())
    super.release()
  }

  /**
    * @inheritdoc
    */
  override def resetCancelled(): Unit = {
    partLayouts.foreach(_.resetCancelled())
    super.resetCancelled()
  }

  /**
    * @inheritdoc
    */
  override def resetIteration(): Unit = {
    partLayouts.foreach(_.resetIteration())
    super.resetIteration()
  }

  /**
    * @inheritdoc
    */
  override def cancel(): Unit = {
    partLayouts.foreach(_.cancel())
    super.cancel()
  }

  /**
    * @inheritdoc
    */
  override def setScale(value: Float): ForceLayoutSupport[ID] = {
    partLayouts.foreach(_.setScale(value))
    super.setScale(value)
  }

  /**
    * @inheritdoc
    */
  override def setGravity(value: Float): ForceLayoutSupport[ID] = {
    partLayouts.foreach(_.setGravity(value))
    super.setGravity(value)
  }

  /**
    * @inheritdoc
    */
  override def setNoOverlap(value: Boolean): ForceLayoutSupport[ID] = {
    partLayouts.foreach(_.setNoOverlap(value))
    super.setNoOverlap(value)
  }

  /**
    * @inheritdoc
    */
  override def setListenerRate(maxCallsPerSecond: Float): ForceLayoutSupport[ID] = {
    partLayouts foreach (_.setListenerRate(maxCallsPerSecond))
    super.setListenerRate(maxCallsPerSecond)
  }

  /**
    * @inheritdoc
    */
  override def setListenerExecContext(execContext: ExecutionContext): ForceLayout[ID] = {
    // Only this layout's own listeners use the new context; parts keep the shared callback
    // context.
    super.setListenerExecContext(execContext)
    this
  }

  /**
    * @inheritdoc
    */
  def runInternal(maxIterations: Int, useIntermediatePos: Boolean): Unit = {
    // Blocks until every part has finished. Await.ready does not rethrow a part's failure.
    partLayouts.map(p => Future(p.run(maxIterations, useIntermediatePos))(layoutPool))
      .foreach(f => Await.ready(f, Duration.Inf))
    // Overall iteration is the highest part iteration.
    setIteration(partLayouts.map(_.iteration).max)
    updateOverallPositions()
  }

  private def updateOverallPositions(): Unit = {
    // find x and y of top left corner
    val (xStart, yStart) = partLayouts.flatMap(_.pos)
      .foldLeft((Float.MaxValue, Float.MaxValue)) { case ((minX, minY), (x, y)) =>
        (min(minX, x), min(minY, y))
      }

    val averageNodeSize = graph.averageRadius * 2f
    val zeroDistance = force.zeroForceDist(scale)
    var nextXStart = xStart
    var nextYStart = yStart
    var maxDimensions =
      // Row width limit grows with the square root of the node count; 100 nodes, radius 1 and
      // zero-force distance 4 give 10 * 1 * 4 * 0.75 = 30 beyond xStart.
      xStart + sqrt(graph.nodeCount).toFloat * graph.averageRadius * zeroDistance * 0.75f
    var currentMaxY: Float = Float.MinValue

    partLayouts.zipWithIndex.map { case (layout, idx) =>
      // Parts other than the first that have not yet iterated are left out of this pass.
      val skipLayout = idx != 0 && layout.iteration <= 0
      if (!skipLayout) {
        // with two nodes, put the second one straight below the first at the same distance
        val ps = if (layout.graph.nodeCount == 2) {
          val p = layout.pos
          val (x0, y0) = p(0)
          val (x1, y1) = p(1)
          val dx = x1 - x0
          val dy = y1 - y0
          val length = sqrt(dx * dx + dy * dy).toFloat
          p.updated(1, (x0, y0 + length))
        } else {
          layout.pos
        }

        val g = layout.graph
        // Bounding box of the part, widened by each node's radius.
        val (minX, minY, maxX, maxY) = g.nodes.zip(ps)
          .foldLeft((Float.MaxValue, Float.MaxValue, Float.MinValue, Float.MinValue)) {
          case ((xMin, yMin, xMax, yMax), (node, (x, y))) =>
            val radius = node.r
            (min(xMin, x - radius), min(yMin, y - radius), max(xMax, x + radius), max(yMax, y + radius))
        }

        // Shift that moves the box's top-left corner to the next free slot.
        val (dx, dy) = (nextXStart - minX, nextYStart - minY)
        g.nodeIds.zip(ps).foreach { case (id, (x, y)) =>
          val i = graph.indexOptionOf(id).get
          positions(i) = (x + dx, y + dy)
        }

        val (maxXTransposed, maxYTransposed) = (maxX + dx, maxY + dy)
        currentMaxY = max(maxYTransposed, currentMaxY)
        // A part that crosses the limit stays where it is placed, and the next part starts a new
        // row three average node sizes below the lowest box so far. A first part wider than the
        // limit becomes the new row width.
        if (maxXTransposed > maxDimensions) {
          if (idx == 0) {
            maxDimensions = maxXTransposed
          }
          nextXStart = xStart
          nextYStart = currentMaxY + averageNodeSize * 3f
        } else {
          // Otherwise the next part goes to the right, leaving a gap of two average node sizes.
          nextXStart = maxXTransposed + averageNodeSize * 2f
        }
      }
    }
  }
}
