/*
 * Lays out a chosen set of node views by building a weighted graph from the network view and by
 * default splitting it into sub-graphs with `split`, which `isSinglePartition` turns off.
 * `doLayout` builds the partitions, calls `beforeLayout`, then runs the subclass's
 * `layoutPartition` once per partition as a Future on a fixed thread pool. It waits for all of
 * them, writes the positions back to the views, then calls `afterLayout`. When there are several
 * partitions, their bounding boxes are packed left to right in rows. Progress is reported through
 * a `PartitionTaskMonitor` that weights each partition by its share of the nodes.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout

import java.util.Locale
import java.util.concurrent.Executors

import com.dalvera.csplugins.allegrolayout.internal.Cytoscape.Implicits.CyNodeViewWrapper
import com.dalvera.csplugins.allegrolayout.internal.layout.EdgeWeightType._
import com.dalvera.graph.layout.Graph
import org.cytoscape.model.CyNode
import org.cytoscape.view.layout.AbstractLayoutTask
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.work.TaskMonitor
import org.cytoscape.work.undo.UndoSupport
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.concurrent._
import scala.concurrent.duration.Duration

/**
 * `layoutAttribute` names the edge column used as weight, and its absence makes every edge weight
 * 1. `edgeWeighter` supplies the default weight, the cutoffs and the normalization type.
 */
abstract class PartitionLayoutTask   (
  layoutName: String,
  isSinglePartition: Boolean,
  view: CyNetworkView,
  nodeSetToLayOut: java.util.Set[View[CyNode]],
  layoutAttribute: Option[String],

  edgeWeighter: EdgeWeightContext,
  undoSupport: UndoSupport
) extends AbstractLayoutTask(layoutName, view, nodeSetToLayOut, layoutAttribute.orNull, undoSupport) {

  /**
   * Hook run after the partitions are built and before any partition layout starts; it does
   * nothing unless overridden.
   */
  protected def beforeLayout(taskMonitor: Option[TaskMonitor]) {}

  /**
   * `maxProgress` receives the progress of the first partition, which is the largest one when
   * partitions are sorted.
   */
  protected def afterLayout(taskMonitor: Option[TaskMonitor], maxProgress: Double) {}

  /**
   * Gets the partition graph and starting positions in `nodeIds` order and must return positions
   * in that same order. `updateProgress` expects 0 to 100, and calls can run concurrently on pool
   * threads, one per partition.
   */
  protected def layoutPartition(graph: Graph[View[CyNode]], pos: IndexedSeq[(Float, Float)], updateProgress: Double => Unit): IndexedSeq[(Float, Float)]

  override protected def doLayout(taskMonitor: TaskMonitor): Unit = {
    val taskMonitorOption = Option(taskMonitor)
    taskMonitorOption.map(_.setStatusMessage("partitioning the graph into sub-graphs..."))
    taskMonitorOption.map(_.setProgress(0.0))

    // Leaves one core free but keeps at least one thread: 8 cores give 7 threads, 1 core gives 1.
    val pool = Executors.newFixedThreadPool(math.max(1, Runtime.getRuntime.availableProcessors - 1))
    implicit val exec = ExecutionContext fromExecutor pool

    try {
      val graphs = preparePartitions()

      beforeLayout(taskMonitorOption)

      // Each partition's share of the nodes, e.g. 60 and 40 of 100 give 0.6 and 0.4. The monitor
      // requires the sum to lie between 0.99 and 1.01, so the partitions must cover
      // `nodesToLayOut`.
      val monitorWeight = graphs.map(_.nodeCount.toDouble / nodesToLayOut.size()).toIndexedSeq
      val monitor = PartitionTaskMonitor(taskMonitor, monitorWeight)

      val startTime = System.nanoTime()
      layoutInternal(graphs, monitor)
      val elapsed = (System.nanoTime() - startTime) / 1e9

      afterLayout(taskMonitorOption, monitor.progresses(0))

      taskMonitorOption.map(_.setStatusMessage(s"Elapsed time: ${"%.3f".formatLocal(Locale.US, elapsed)} seconds"))
      taskMonitorOption.map(_.setProgress(1.0))
    } catch {
      // Catches every failure, including monitor `require` errors and exceptions rethrown by
      // `Await`, then reports and logs it without rethrowing.
      case th: Throwable ⇒ {
        val msg = "failed to layout partitions"
        taskMonitorOption.map(_.setStatusMessage(s"$msg: ${th.getMessage}"))
        LoggerFactory.getLogger(getClass).error(msg, th)
      }
    } finally {
      // Runs even on failure so the pool threads do not outlive the task.
      if (!pool.isShutdown) pool.shutdown()
    }
  }

  /**
   * An unknown type throws `IllegalStateException`, which ends up in `doLayout`'s catch.
   */
  private def weightNormalizer(weights: Seq[Float]) = {
    val minCutoff = edgeWeighter.minWeightCutoff.toFloat
    val maxCutoff = edgeWeighter.maxWeightCutoff.toFloat
    val weightType = edgeWeighter.weightType.getSelectedValue.asInstanceOf[EdgeWeightType]

    import WeightNormalizer._
    weightType match {
      case LINEAR ⇒ linear(minCutoff, maxCutoff, weights)
      case INV_LINEAR ⇒ inverseLinear(minCutoff, maxCutoff, weights)
      case LOG ⇒ log(minCutoff, maxCutoff, weights)
      case INV_LOG ⇒ inverseLog(minCutoff, maxCutoff, weights)

      case _ ⇒ throw new IllegalStateException("Unknown weighting method")
    }
  }

  private def preparePartitions() = {
    import com.dalvera.csplugins.allegrolayout.internal.Cytoscape._
    import com.dalvera.csplugins.allegrolayout.internal.Cytoscape.Implicits._

    val network = view.getModel
    // Edges with no value in the column get the context's default weight; duplicate edges are
    // merged in both branches.
    val graph = layoutAttribute.map { attribute ⇒
      val defaultWeight = edgeWeighter.defaultEdgeWeight.toFloat
      graphFrom(networkView, nodesToLayOut,
        network.getFloatOption(_, attribute).getOrElse(defaultWeight)
      ).duplicateEdgesMerged()
    }.getOrElse {
      graphFrom(networkView, nodesToLayOut, _ => 1.0f).duplicateEdgesMerged()
    }

    val gs = if (isSinglePartition) {
      Seq(graph)
    } else {
      // Largest partition first, so it is placed at the top-left and its progress is what
      // `afterLayout` sees.
      graph.split.map(_.nodeWeightUpdated()).sortWith { case (x, y) ⇒ x.nodeCount > y.nodeCount }
    }

    if (layoutAttribute.isEmpty) {
      gs
    } else {
      gs.map { g ⇒
        val normalizer = weightNormalizer(g.edgeWeights)
        // The normalizer is built from this partition's own weights, so scaling can differ between
        // partitions.
        g.edgeWeightUpdated(normalizer.normalize).nodeWeightUpdated()
      }
    }
  }

  private def layoutInternal(subGraphs: Seq[Graph[View[CyNode]]], monitor: PartitionTaskMonitor)(implicit exec: ExecutionContext) = {

    // Starting positions are read from the views' current coordinates; if the task is cancelled,
    // those are returned unchanged.
    val fPositions = subGraphs.zipWithIndex.map{ case (g, i) ⇒ Future {
      def createPosSeq = g.nodeIds.map(nv ⇒ (nv.x.toFloat, nv.y.toFloat))
      if (cancelled) createPosSeq
      else layoutPartition(g, createPosSeq, monitor.updateProgress(i))
    }}

    val positions = Await.result( Future.sequence(fPositions), Duration.Inf )

    if (subGraphs.size == 1) {
      val nodeViews = subGraphs(0).nodeIds

      (nodeViews zip positions(0)) foreach {
        case (nv, (x, y)) ⇒ {
          nv.x = x
          nv.y = y
        }
      }
    } else {
      // Larger of total width and total height, divided by node count: 4 nodes of 30x20 give sums
      // 120 and 80, so 30.
      val (sumW, sumH) = nodesToLayOut.foldLeft(0.0, 0.0) { case ((sw, sh), nv) ⇒ (sw + nv.width, sh + nv.height) }
      val averageNodeSize = math.max(sumW, sumH) / nodesToLayOut.size()

      val xStart = nodesToLayOut.foldLeft(Double.MaxValue) { case (min, nv) ⇒ math.min(min, nv.x) }
      val yStart = nodesToLayOut.foldLeft(Double.MaxValue) { case (min, nv) ⇒ math.min(min, nv.y) }

      var nextXStart = xStart
      var nextYStart = yStart

      // Row width limit: 100 nodes with average size 30 allow 10*30*2.5 = 750 beyond `xStart`.
      var maxDimensions = xStart + (math.sqrt(nodesToLayOut.size()) * averageNodeSize * 2.5)

      var currentMaxY = Double.MinValue

      // place partitions side by side, starting a new row once a row grows wider than maxDimensions
      subGraphs.zipWithIndex.foreach { case (g, idx) ⇒
        val pos = positions(idx)
        val nodeViewsWithIndex = g.nodeIds.zipWithIndex

        // Bounding box includes each node's half width and half height around its centre.
        val (minX, minY, maxX, maxY) = nodeViewsWithIndex.foldLeft(
          Double.MaxValue,
          Double.MaxValue,
          Double.MinValue,
          Double.MinValue
        ) {
          case ((minX, minY, maxX, maxY), (nv, i)) ⇒ {
            val (x, y) = pos(i)

            (
              math.min(minX, x - nv.width * 0.5),
              math.min(minY, y - nv.height * 0.5),
              math.max(maxX, x + nv.width * 0.5),
              math.max(maxY, y + nv.height * 0.5)
            )
          }
        }

        // Offset that moves the box's top-left corner onto the next free slot.
        val dx = nextXStart - minX
        val dy = nextYStart - minY

        nodeViewsWithIndex.foreach { case (nv, i) ⇒
          val (x, y) = pos(i)
          nv.x = x + dx
          nv.y = y + dy
        }

        val maxX2 = maxX + dx
        val maxY2 = maxY + dy
        currentMaxY = math.max(maxY2, currentMaxY)

        // The partition that crosses the limit stays in this row, and only the next one starts a
        // new row below the tallest box so far. An oversized first partition widens the limit to
        // its own right edge.
        if (maxX2 > maxDimensions) {
          if (idx == 0) maxDimensions = maxX2
          
          nextXStart = xStart
          nextYStart = currentMaxY + averageNodeSize * 2
        } else {
          nextXStart = maxX2 + averageNodeSize * 2
        }
      }
    }
  }
}
