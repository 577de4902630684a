/*
 * Runs a force-directed layout on a Cytoscape network view and writes the resulting coordinates
 * back onto the node views. It builds a weighted graph from the nodes to lay out. It then runs
 * either a CPU engine or an OpenCL engine, reporting progress through the task monitor. Subclasses
 * supply the force model and the integration parameters. doLayout is the entry point: it calls
 * beforeLayout, then runLayout, then assigns positions in graph.nodeIds order. runLayout releases
 * the listener executor and any OpenCL queue and context it made, on success and on failure.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout

import java.util.concurrent.Executors
import java.util.{Set => JSet}

import com.dalvera.csplugins.allegrolayout.internal.layout.EdgeWeightType._
import com.dalvera.csplugins.allegrolayout.internal.Cytoscape.Implicits._
import com.dalvera.csplugins.allegrolayout.internal.{Cytoscape, LicenseManager}
import com.dalvera.graph.layout._
import com.dalvera.graph.layout.force.lwjgl.CLForceLayout
import com.dalvera.graph.layout.force.nocl.NoCLForceLayout
import com.dalvera.graph.layout.force.nocl.RungeKutta.Params
import com.dalvera.graph.layout.force.{Force, ForceLayout, ForceLayoutListener}
import com.dalvera.lwjgl.opencl._
import org.cytoscape.model._
import org.cytoscape.view.layout.AbstractLayoutTask
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.work.undo.UndoSupport
import org.cytoscape.work.TaskMonitor
import org.slf4j.LoggerFactory

import scala.concurrent.ExecutionContext

abstract class ForceLayoutTask(layoutName : String,
                               isSinglePartition : Boolean,
                               view : CyNetworkView,
                               nodeSetToLayOut : JSet[View[CyNode]],
                               context : LayoutContext, layoutAttribute: Option[String], undoSupport: UndoSupport)
  extends AbstractLayoutTask(layoutName, view, nodeSetToLayOut, layoutAttribute.orNull, undoSupport) {
  import context._

  // without an activated license only the non-OpenCL device may be used
  private val device : Device =
    // When the license is not activated and OpenCL was requested, the first non-OpenCL device is
    // chosen and written back into the context's selection. The .get throws if
    // LayoutContext.devices has no such device.
    if (!LicenseManager.isActivated && context.isCL) {
      val noCLDev = LayoutContext.devices.find(_.noCL).get
      context.deviceSelection.setSelectedValue(noCLDev)
      noCLDev
    } else context.getSelectedDevice

  /**
   * With an attribute, edge weights come from that float column, duplicate edges are merged, and
   * the weights are normalized before node weights are derived. Without an attribute, every edge
   * weighs 1.0 and no normalization happens.
   */
  val graph: Graph[View[CyNode]] =
    layoutAttribute.map(attribute => {
      val network = view.getModel
      val defaultWeight = context.edgeWeighter.defaultEdgeWeight.toFloat
      // Edges whose attribute value is absent fall back to the edge weighter's default weight.
      val edgeGraph = Cytoscape.graphFrom(view, nodesToLayOut, network.getFloatOption(_, attribute).getOrElse(defaultWeight)).duplicateEdgesMerged()

      def weightNormalizer(weights: Seq[Float]): WeightNormalizer = {
        val minCutoff = context.edgeWeighter.minWeightCutoff.toFloat
        val maxCutoff = context.edgeWeighter.maxWeightCutoff.toFloat

        val minNormWeight = context.edgeWeighter.minNormalizedWeight.toFloat
        val maxNormWeight = context.edgeWeighter.maxNormalizedWeight.toFloat

        // Each weighting type receives the same cutoffs, the same normalized range and the full
        // list of merged weights. Any other selection throws while the task is being constructed.
        context.edgeWeighter.weightType.getSelectedValue match {
          case LINEAR ⇒
            WeightNormalizer.linear(minCutoff, maxCutoff,
              minNormWeight, maxNormWeight, weights)
          case INV_LINEAR ⇒
            WeightNormalizer.inverseLinear(minCutoff, maxCutoff,
              minNormWeight, maxNormWeight, weights)
          case LOG ⇒
            WeightNormalizer.log(minCutoff, maxCutoff,
              minNormWeight, maxNormWeight, weights)
          case INV_LOG ⇒
            WeightNormalizer.inverseLog(minCutoff, maxCutoff,
              minNormWeight, maxNormWeight, weights)

          case _ ⇒ throw new IllegalStateException("Unknown weighting method")
        }
      }

      val normalizer = weightNormalizer(edgeGraph.edgeWeights)
      edgeGraph.edgeWeightUpdated(normalizer.normalize).nodeWeightUpdated()
    }).getOrElse(Cytoscape.graphFrom(view, nodesToLayOut, _ => 1.0f).duplicateEdgesMerged())

  /**
   * Positions are taken in graph.nodeIds order, and that order is what the result is matched
   * against later. With randomize set, the current view coordinates are replaced.
   */
  val initialNodePos = {
    val pos = for { nv <- graph.nodeIds } yield (nv.x.toFloat, nv.y.toFloat)
    if (randomize) ForceLayout.randomize(graph, pos) else Float2Seq(pos)
  }

  /**
   * Equal node counts mean the whole network is laid out; this decides which average radius
   * runLayout rescales to.
   */
  private val isWholeGraphLayout = nodesToLayOut.size == view.getModel.getNodeCount

  protected def force : Force
  protected def params : Params

  protected def beforeLayout(taskMonitor : Option[TaskMonitor]) : Unit = {
    taskMonitor.foreach(_.setStatusMessage(s"Max iterations: $maxIterations, OpenCL: ${device.name}"))
  }

  override protected def doLayout(taskMonitor : TaskMonitor) : Unit = {

    val taskMonitorOption = Option(taskMonitor)

    taskMonitorOption match {
      case Some(ltm : LayoutTaskMonitor) =>
        val networkName = view.getModel.name match {
          // Names of 18 or more characters are cut to 15 characters plus "...". A 20-character
          // name becomes 18 characters, while a 17-character name is kept as is.
          case s if s.size >= 18 => s.substring(0, 15) + "..."
          case s                 => s
        }
        ltm.setTitle(s"$networkName: $layoutName")
      case _ =>
    }

    taskMonitorOption.foreach(_.setStatusMessage("partitioning the graph into sub-graphs..."))
    taskMonitorOption.foreach(_.setProgress(0.0))

    try {
      beforeLayout(taskMonitorOption)

      val startTime = System.nanoTime()

      val layoutPos = runLayout(taskMonitorOption)

      // Nanoseconds are converted to seconds; for example, 2,500,000,000 ns gives 2.5, which is
      // shown as "2.500".
      val elapsed = (System.nanoTime() - startTime) / 1e9

      taskMonitorOption.map(_.setStatusMessage(s"Layout Time: ${"%.3f".formatLocal(java.util.Locale.US, elapsed)} seconds"))

      taskMonitorOption.map(_.setProgress(1.0))

      // Pairs are matched by index, so layoutPos must follow the same node order as graph.nodeIds.
      for ((nv, (x, y)) <- graph.nodeIds zip layoutPos) {
        nv.x = x
        nv.y = y
      }

    } catch {
      // Any failure is reported on the monitor and logged, not rethrown. In that case no node view
      // is moved.
      case e : Throwable =>
        val msg = "failed to layout"
        taskMonitorOption.map(_.setStatusMessage(s"$msg: ${e.getMessage}"))

        LoggerFactory.getLogger(this.getClass).error(msg, e)
    }
  }

  private def runLayout(taskMonitorOption : Option[TaskMonitor]): IndexedSeq[(Float, Float)] = {
    // Listener callbacks run on this single thread. It has to be shut down on every path, which
    // the catch and finally below do.
    val listenerContext = ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor)

    // Scale and gravity are percentages; for example, 150 becomes 1.5. Gravity is 0 unless it is
    // required.
    val scale = context.scale/100.0f
    val gravity = if (context.gravityRequired) context.gravity/100.0f else 0.0f

    // For a partial layout, the average radius is measured on the whole view rather than on the
    // sub-graph.
    val rescale = if (isWholeGraphLayout) graph.averageRadius else Cytoscape.averageRadiusOf(view)

    // Whatever was made for this run is released when building the layout throws.
    val layout = try { if (device.noCL) {
      NoCLForceLayout(
        graph, initialNodePos, initialScale = scale, initialGravity = gravity,
        partition = true, force = force, params = params,
        rescale = rescale)(listenerContext)
    } else {
      // The device is assumed to carry an OpenCL device whenever it is not the non-OpenCL one.
      val clDevice = device.clDevice.get
      val clContext = clDevice.createContext
      val clQueue = clDevice.createCommandQueue(context = clContext)

      // If building the OpenCL layout throws, the queue and context made just above are released
      // before rethrowing. The outer catch then shuts the executor down.
      try CLForceLayout(
        graph, initialNodePos, initialScale = scale, initialGravity = gravity,
        partition = true, force = force, params = params,
        rescale = rescale)(clQueue, listenerContext)
      catch { case e: Throwable => clQueue.release(); clContext.release(); throw e }
    } } catch { case e: Throwable => listenerContext.shutdown(); throw e }

    try {
      // Intermediate positions are pushed only to a LayoutTaskMonitor.
      var useIntermediatePos = false

      // The first pass runs without overlap removal, and the listener rate is set before the run
      // starts.
      layout.setNoOverlap(false)
            .setListenerRate(5.0f)

      taskMonitorOption.foreach { taskMonitor =>
        taskMonitor match {
          case _:LayoutTaskMonitor => useIntermediatePos =  true
          case _ =>
        }

        layout.addListener(new ForceLayoutListener[View[CyNode]] {
          private[this] val noOverlapUpdatedMessage = "Performing the step of preventing node from overlapping."
          private[this] var updatedAtFirst = true

          // Returns the task's cancelled flag to the layout on each update.
          def layoutUpdated(source: ForceLayout[View[CyNode]], maxIterations : Int, useIntermediatePos : Boolean): Boolean = {
            // The overlap message appears once per no-overlap pass, because layoutFinished resets
            // updatedAtFirst.
            if (layout.isNoOverlap && updatedAtFirst) taskMonitor.setStatusMessage(noOverlapUpdatedMessage)

            updateProgress(maxIterations, useIntermediatePos)

            updatedAtFirst = false

            cancelled
          }

          def layoutFinished(source: ForceLayout[View[CyNode]], maxIterations : Int, useIntermediatePos : Boolean) {
            updateProgress(maxIterations, useIntermediatePos)

            val step = if (layout.isNoOverlap) "Preventing nodes from overlapping" else "The layout"
            val result = if (cancelled) "cancelled" else "completed"

            val message0 = s"$step was $result"
            val message1 = if (layout.isNoOverlap) "." else s" in ${layout.iteration} iterations."

            taskMonitor.setStatusMessage(message0 + message1)

            updatedAtFirst = true
          }

          private[this] def updateProgress(maxIterations : Int, useIntermediatePos : Boolean) {
            // Progress is iteration over maxIterations; for example, 250 of 1000 gives 0.25. It
            // restarts for the second pass, which has its own iteration limit.
            taskMonitor.setProgress(layout.iteration.toDouble / maxIterations)

            taskMonitor match {
              case ltm: LayoutTaskMonitor => if (useIntermediatePos) ltm.setPositions(layout.pos)
              case _                      =>
            }
          }
        })
      }

      layout.run(context.maxIterations, useIntermediatePos)
      // The overlap-removal pass runs only when it was requested and the first pass was not
      // cancelled.
      if (context.noOverlap && !cancelled) {
        layout.setNoOverlap(true)
                  .run(ForceLayout.defaultNoOverlapIterations, useIntermediatePos)
      }
    } finally {
      // Cleanup runs after success, cancellation or failure. The executor is shut down, the layout
      // is released, and an OpenCL layout's queue is released before its parent context.
      listenerContext.shutdown()
      layout.release()

      layout match {
        case clLayout: CLForceLayout[_] =>
          val clContext = clLayout.clQueue.getParent
          clLayout.clQueue.release()
          clContext.release()
        case _ =>
      }

      taskMonitorOption match {
        // A LayoutTaskMonitor is told the layout finished even when a run threw.
        case Some(ltm : LayoutTaskMonitor) => ltm.layoutFinished()
        case _                             =>
      }
    }

    // Positions come back with one entry per graph node, in graph.nodeIds order.
    layout.pos
  }
}
