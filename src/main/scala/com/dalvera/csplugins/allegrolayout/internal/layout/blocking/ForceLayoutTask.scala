/*
 * Runs a force-directed layout over a Cytoscape network view as a blocking task and writes the
 * resulting node positions back to the view. The `layout` engine is configured once at
 * construction from the context: device, model, scale and gravity. `doLayout` optionally
 * randomizes positions and optionally splits the graph into parts. It then runs a main pass and an
 * optional no-overlap pass through `processLayout`, which polls the engine's future. Finally it
 * sorts parts if needed, updates the view and releases the engine.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import java.util

import com.dalvera.csplugins.allegrolayout.internal.LicenseManager
import com.dalvera.csplugins.allegrolayout.internal.layout.{CyForceLayoutAdapter, CyForceLayoutNode}
import com.dalvera.graph.adapter.cytoscape.WeightAttribute
import com.dalvera.graph.layout.force.ForceLayoutBuilder.createLayout
import com.dalvera.graph.layout.force._
import org.cytoscape.model.CyNode
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.work._
import org.cytoscape.work.undo.UndoSupport

import scala.concurrent.duration._
import scala.concurrent.Await

class ForceLayoutTask(
  override protected val layoutName: String,
  view: CyNetworkView, nodes: util.Collection[View[CyNode]],
  layoutModel: LayoutModel,
  context: LayoutContext,
  edgeWeightAttributeOption: Option[String],
  updateViewOnLayout: Boolean,
  fitContent: Boolean,
  override protected val undoOption: Option[UndoSupport]) extends AbstractTask with LayoutTask[CyForceLayoutNode] {

  /**
   * Lazy, so the adapter is only built when first used. When a weight attribute name is given,
   * edges without a value fall back to the context's default weight.
   */
  override lazy val adapter: CyForceLayoutAdapter = new StaticForceLayoutAdapter(view, nodes,
    edgeWeightAttributeOption map { new WeightAttribute(_, context.edgeWeightContext.defaultEdgeWeight.toFloat) }
  )

  private val layout = {
    val layout = createLayout[View[CyNode], CyForceLayoutNode]

    // Without an activated license, an OpenCL device choice is replaced by the non-OpenCL device.
    // The replacement is also written back into the context's selection.
    val device = if (!LicenseManager.isActivated && context.isCL) {
      context.deviceSelection.setSelectedValue(Device.nonCL)
      Device.nonCL
    } else context.getSelectedDevice

    layout.device = device
    layout.layoutModel = layoutModel
    // The scale is a percentage, so a context scale of 150 becomes 1.5f. Gravity is converted the
    // same way, for example 50 becomes 0.5f.
    layout.scale = context.scale / 100f

    // A gravity type of None disables gravity entirely, whatever value the gravity strength has.
    layout.gravity = context.getSelectedGravityType.typeOption match {
      case Some(gravityType) ⇒ Gravity(context.gravity / 100f, gravityType)
      case None ⇒ Gravity.zero
    }

    layout
  }

  override protected def doLayout(taskMonitor: TaskMonitor): Unit = {
    taskMonitor.setStatusMessage("preparing the layout...")

    if (context.randomize) adapter.randomizePosition(layout.scale)

    // Multi-part processing only takes effect when there is more than one part. Otherwise both
    // options stay None and the whole adapter is laid out as one graph.
    val (multiPartAdapterOption, multiPartOption) = if (context.componentProcessingSelection.getSelectedValue.isMultiPart) {
      val multiPartAdapter = adapter.toMultiPart
      if (multiPartAdapter.partCount <= 1) None → None
      else {
        // Downward ordering is requested from the engine only when the view is refreshed live.
        // Without live refresh, sorting happens after the layout, in the block further down.
        val isDownwardOrderOption = if (updateViewOnLayout && context.componentSorting) Some(true) else None
        Some(multiPartAdapter) → Some(MultiPartLayoutOption(isDownwardOrderOption))
      }
    }
    else None -> None

    layout.multiPartOption = multiPartOption

    // Uses the multi-part adapter when one was created; otherwise the plain adapter.
    layout.enqueueSetGraph(multiPartAdapterOption getOrElse adapter, adapter.createEdgeWeighter(context.edgeWeightContext))

    // Shows the randomized starting positions before any iteration runs.
    if (context.randomize && updateViewOnLayout) updateView()

    taskMonitor.setStatusMessage(s"Max iterations: ${context.maxIterations}, OpenCL: ${layout.device.name}")

    processLayout(taskMonitor, false)
    taskMonitor.setStatusMessage(s"The layout has been ${if (cancelled) "cancelled" else "completed"} at ${layout.iteration} iteration.")

    // The no-overlap pass only runs after a main pass that was not cancelled.
    if (context.noOverlapIterations && !cancelled) {
      taskMonitor.setStatusMessage(s"Performing the step of preventing nodes from overlapping...")
      processLayout(taskMonitor, true)
      taskMonitor.setStatusMessage(s"The step of preventing nodes from overlapping has been "+
        s"${if (cancelled) "cancelled" else "completed."}")
    }

    multiPartAdapterOption foreach { multiPartAdapter ⇒
      if (!updateViewOnLayout && context.componentSorting) {
        // `get` holds here because `multiPartOption` is set to Some whenever a multi-part adapter
        // exists. The width and spacing factors are multiplied by the model's defaults at the
        // current scale.
        val partLayoutOption = layout.multiPartOption.get
        val maxWidth = multiPartAdapter.defaultMaxWidth(layoutModel, layout.scale)
        val partSpacing = multiPartAdapter.defaultPartSpacing(layoutModel, layout.scale)
        multiPartAdapter.arrangeNodesByParts(partLayoutOption.width * maxWidth, partLayoutOption.spacing * partSpacing, descendingOrder = true)
      }
    }

    updateView()

    // Called last, after the final view update, with no further engine calls made by this task.
    layout.release()
  }

  private def processLayout(taskMonitor: TaskMonitor, noOverlap: Boolean): Unit = {
    taskMonitor.setProgress(0d)
    val maxIteration = if (noOverlap) ForceLayoutTask.maxNoOverlapIterations else context.maxIterations
    // Poll interval in milliseconds: 100 for the no-overlap pass, 200 for the main pass.
    val idleTime = if (noOverlap) 100 else 200
    layout.noOverlap = noOverlap
    val futureLayout = layout.enqueueConditionedLayout(maxIteration,
      maxSerialConverged = Some(ForceLayoutTask.maxSerialConverged), waitUntilStart = true)
    var iteration = 0
    // Polls until the future completes. A cancelled task forwards the cancel to the engine, which
    // then finishes the future.
    while (!futureLayout.isCompleted) {
      if (cancelled) layout.cancel()

      if (layout.iteration > iteration) {
        iteration = layout.iteration
        // For example, iteration 250 of 1000 reports progress 0.25. The view is refreshed only
        // when the iteration count has advanced.
        taskMonitor.setProgress(iteration.toDouble / maxIteration)
        if (updateViewOnLayout) updateView()
      }

      try {
        // Await.ready throws a timeout when the wait expires. That is swallowed so the loop can
        // check cancellation and progress again.
        Await.ready(futureLayout, idleTime milliseconds)
      } catch {
        case _ : Throwable ⇒ // ignoring a timeout
      }
    }
    if (!cancelled) taskMonitor.setProgress(1d)

  }

  private def updateView(): Unit = {
    // Positions are applied without a per-call view refresh. A single fitContent or updateView
    // then redraws the view.
    adapter.applyNodePositions(updateView = false)
    if (fitContent) adapter.networkView.fitContent()
    else adapter.networkView.updateView()
  }
}

object ForceLayoutTask {
  /**
   * Converged-iteration limit passed to the engine, and the iteration cap for the no-overlap pass.
   */
  protected val maxSerialConverged = 30
  protected val maxNoOverlapIterations = 80
}
