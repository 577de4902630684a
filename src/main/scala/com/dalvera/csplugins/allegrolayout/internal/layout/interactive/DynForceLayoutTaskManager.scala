/*
 * Runs an interactive force-directed layout on a Cytoscape network view and keeps it in step with
 * setting changes and network edits while it runs. The two invoke methods build an adapter over
 * the view's nodes and create a layout from the stored settings. They publish both as the shared
 * context, then poll on one background thread until the continuous-layout future completes.
 * Setters and event handlers only update settings or raise atomic flags. The polling loop consumes
 * those flags, rebuilds the adapter or re-syncs edge weights, and writes positions back to the
 * view. The context exists only while a run's loop is active and is cleared in its finally block.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.interactive

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.Executors
import java.util.{ Collection => JCollection }

import scala.concurrent.{ ExecutionContext, Future }

import org.cytoscape.model.{ CyEdge, CyNode }
import org.cytoscape.view.layout.LayoutEdit
import org.cytoscape.view.model.events._
import org.cytoscape.view.model.{ CyNetworkView, View }
import org.cytoscape.view.vizmap.VisualMappingManager
import org.cytoscape.view.vizmap.events._
import org.cytoscape.work.undo.UndoSupport

import com.dalvera.csplugins.allegrolayout.internal.layout.blocking.{ EdgeWeightContext, LayoutContext }
import com.dalvera.csplugins.allegrolayout.internal.{ Cytoscape, LicenseManager, Swing }
import com.dalvera.csplugins.allegrolayout.internal.layout.{ ComponentProcessing, CyForceLayoutAdapter, CyForceLayoutNode, GravityType }
import com.dalvera.graph.adapter.cytoscape.WeightAttribute
import com.dalvera.graph.layout.force.{ Device, ForceLayout, ForceLayoutBuilder, Gravity, LayoutModel, LayoutModelManager, MultiPartLayoutOption }

/**
 * Registered as a Cytoscape view and style listener; its handlers do nothing unless a run is
 * active, and they only set flags that the run's loop reads on its next pass.
 */
protected[internal] object DynForceLayoutTaskManager
    extends AboutToRemoveEdgeViewsListener
    with AboutToRemoveNodeViewsListener
    with AddedEdgeViewsListener
    with AddedNodeViewsListener
    with VisualStyleChangedListener
    with VisualStyleSetListener {

  /**
   * Holds the running layout and its current adapter; selectedOnly is true in the selected-nodes
   * run, and the add/remove handlers only match when it is false.
   */
  private final case class Context(layout: ForceLayout[View[CyNode], CyForceLayoutNode], adapter: CyForceLayoutAdapter, selectedOnly: Boolean)

  /**
   * One worker thread, so runs never overlap: a second invoke waits in the queue until the running
   * loop's future completes.
   */
  private val execCtx = {
    ExecutionContext.fromExecutorService(Executors.newSingleThreadExecutor())
  }

  /**
   * Each flag is cleared when a run starts and read with getAndSet in the loop, so one or more
   * changes between passes cause a single reaction.
   */
  private val networkChanged = new AtomicBoolean(false)
  private val edgeWeightAttributeChanged = new AtomicBoolean(false)
  private val edgeWeightContextChanged = new AtomicBoolean(false)
  private val vizStyleChanged = new AtomicBoolean(false)

  private var vizManager: VisualMappingManager = _

  /**
   * Volatile because listener threads and setter callers read it while the worker thread replaces
   * it after each adapter rebuild.
   */
  @volatile private var _contextOption = Option.empty[Context]

  /**
   * Settings outlive runs; createLayout copies them into each new layout, and the setters also
   * push them into the running one.
   */
  private var _device: Device = LayoutContext.default.getSelectedDevice
  private var _layoutModel: LayoutModel = LayoutModelManager.default
  private var _scale: Int = LayoutContext.default.scale
  private var _gravity: Int = LayoutContext.default.gravity
  private var _gravityType: GravityType = LayoutContext.default.getSelectedGravityType
  private var _noOverlap: Boolean = false
  private var _componentProcessing: ComponentProcessing = LayoutContext.default.getSelectedComponentProcessing
  private var _componentSorting: Boolean = LayoutContext.default.componentSorting
  private var _edgeWeightAttributeOption = Option.empty[String]
  private var _edgeWeightContext: EdgeWeightContext = new EdgeWeightContext()

  /**
   * When true, each run scatters the adapter's nodes before the layout gets its graph.
   */
  var randomizeAtFirst: Boolean = false

  /**
   * None when no weight attribute is chosen; otherwise the attribute name paired with the
   * context's default weight as a float.
   */
  private def edgeWeightOption = edgeWeightAttributeOption.map(WeightAttribute(_, edgeWeightContext.defaultEdgeWeight.toFloat))

  // converts the percent scale to a ratio
  private def scaleRatio = scale / 100f

  // converts the percent gravity to a ratio
  private def gravityObj =
    // For example, gravity 50 with a type whose typeOption is defined gives Gravity(0.5,
    // thatType); a type with no typeOption gives Gravity.zero whatever the gravity value.
    gravityType.typeOption.map(Gravity(gravity / 100f, _)).getOrElse(Gravity.zero)

  /**
   * Single-part processing gives None; multi-part gives Some(true) inside the option when sorting
   * is on and None inside it when off.
   */
  private def multiPartOption =
    if (componentProcessing.isMultiPart) {
      if (componentSorting) Some(MultiPartLayoutOption(Some(true))) else Some(MultiPartLayoutOption(None))
    } else None

  private def contextOption = _contextOption

  /**
   * Must be called before a VisualStyleChangedEvent arrives during a run, since that handler reads
   * vizManager.
   */
  def initialize(vizManager: VisualMappingManager) = {
    this.vizManager = vizManager
  }

  def device = _device
  /**
   * Each setter like this one ignores an equal value; otherwise it stores it and, when a run is
   * active, assigns it straight onto the running layout.
   */
  def device_=(value: Device) = if (_device != value) {
    _device = value
    contextOption.foreach(_.layout.device = value)
  }

  def layoutModel = _layoutModel
  def layoutModel_=(value: LayoutModel) = if (_layoutModel != value) {
    _layoutModel = value
    contextOption.foreach(_.layout.layoutModel = layoutModel)
  }

  def scale = _scale
  def scale_=(value: Int) = if (_scale != value) {
    _scale = value
    contextOption.foreach(_.layout.scale = scaleRatio)
  }

  def gravity = _gravity
  def gravity_=(value: Int) = if (_gravity != value) {
    _gravity = value
    contextOption.foreach(_.layout.gravity = gravityObj)
  }

  def gravityType = _gravityType
  def gravityType_=(value: GravityType) = if (_gravityType != value) {
    _gravityType = value
    contextOption.foreach(_.layout.gravity = gravityObj)
  }

  def noOverlap = _noOverlap
  def noOverlap_=(value: Boolean) = if (_noOverlap != value) {
    _noOverlap = value
    contextOption.foreach(_.layout.noOverlap = _noOverlap)
  }

  def componentProcessing = _componentProcessing
  def componentProcessing_=(value: ComponentProcessing) = if (_componentProcessing != value) {
    _componentProcessing = value
    contextOption.foreach(_.layout.multiPartOption = multiPartOption)
  }

  def componentSorting = _componentSorting
  def componentSorting_=(value: Boolean) = if (_componentSorting != value) {
    _componentSorting = value
    contextOption.foreach(_.layout.multiPartOption = multiPartOption)
  }

  def edgeWeightAttributeOption = _edgeWeightAttributeOption
  /**
   * Not pushed into the layout: the attribute is read when an adapter is built, so the flag makes
   * the loop rebuild the adapter. With no run active, the next run picks it up at the start.
   */
  def edgeWeightAttributeOption_=(value: Option[String]) = if (_edgeWeightAttributeOption != value) {
    _edgeWeightAttributeOption = value
    contextOption.foreach { _ =>
      edgeWeightAttributeChanged.set(true)
    }
  }

  def edgeWeightContext = _edgeWeightContext

  /**
   * Stores a copy, so later edits to the caller's object do not reach the stored context, and
   * flags on every call because no equality check is done. The loop then re-syncs only the edge
   * weighter and keeps the adapter.
   */
  def edgeWeightContext_=(value: EdgeWeightContext) = {
    _edgeWeightContext = value.copy()
    contextOption.foreach { _ =>
      edgeWeightContextChanged.set(true)
    }
  }

  /**
   * Does nothing when no run is active.
   */
  def cancel() = {
    contextOption.foreach(_.layout.cancel())
  }

  /**
   * Every layout starts from the settings stored in this object at the moment of creation.
   */
  private def createLayout(): ForceLayout[View[CyNode], CyForceLayoutNode] = {
    val layout = ForceLayoutBuilder.createLayout[View[CyNode], CyForceLayoutNode]()
    layout.device = device
    layout.layoutModel = layoutModel
    layout.scale = scaleRatio
    layout.gravity = gravityObj
    layout.multiPartOption = multiPartOption
    layout.noOverlap = noOverlap
    layout
  }

  /**
   * Fails with IllegalArgumentException from require on the calling thread, before any work is
   * queued, when the license is not activated. The loop rebuilds the adapter when the style or
   * weight attribute changes, or when the set of selected non-hidden nodes changes.
   */
  def invokeLayoutSelectedOnly(networkView: CyNetworkView, undoOption: Option[UndoSupport]): Future[Unit] = {

    import scala.collection.JavaConversions._

    require(LicenseManager.isActivated, "The AllegroLayout Professional License is required.")

    def createAdapter(nodes: JCollection[View[CyNode]], oldAdapterOption: Option[CyForceLayoutAdapter]): CyForceLayoutAdapter =
      CyForceLayoutAdapterSelectedOnly.createAdapter(
        networkView,
        nodes,
        edgeWeightOption,
        oldAdapterOption
      )

    Future {
      var selectedNodes = Cytoscape.selectedNodeViewsOf(networkView, nonHidden = true)

      if (Cytoscape.selectedNodeViewsOf(networkView, nonHidden = true).isEmpty) {
        // Only informs the user; the run goes on with an empty selection and picks up nodes once
        // some are selected.
        Swing.onEDT {
          javax.swing.JOptionPane.showMessageDialog(
            null,
            "<html><p>The 'Selected Nodes Only' is currently checked, but there is no selected node.</p>" +
              "<p>You can select some nodes to layout multiple times in the interactive mode without restarting.</p><html>",
            "AllegroLayout",
            javax.swing.JOptionPane.INFORMATION_MESSAGE
          )
        }
      }
      // Posted before any node is moved, so the edit starts from the pre-layout positions.
      undoOption.foreach(_.postEdit(new LayoutEdit("AllegroLayout", networkView)))

      // Discards flags raised before this run so stale events cannot force an immediate rebuild.
      vizStyleChanged.set(false)
      edgeWeightAttributeChanged.set(false)
      edgeWeightContextChanged.set(false)

      val adapter = createAdapter(selectedNodes, None)

      val layout = createLayout()
      layout.centerUpdated = true

      // Randomizing before enqueueSetGraph makes the layout start from the scattered positions,
      // and the later updateView shows them.
      if (randomizeAtFirst) adapter.randomizePosition(layout.scale)
      layout.enqueueSetGraph(adapter, adapter.createEdgeWeighter(edgeWeightContext))

      // Published before the loop starts so that setters and handlers can see and affect this run.
      _contextOption = Some(Context(layout, adapter, selectedOnly = true))
      if (randomizeAtFirst) contextOption.foreach(_.adapter.networkView.updateView())

      try {
        val f = contextOption.get.layout.enqueueContinuousLayout(serialConvergedForIdle = 30)
        // sync at the end of each pass paces the polling loop against the future f.
        val refreshRateSync = new RefreshRateSync(200, f)

        var iter: Int = 0
        while (!f.isCompleted) {
          contextOption.foreach {
            case Context(layout, adapter, _) =>
              val curSelNodes = Cytoscape.selectedNodeViewsOf(networkView, nonHidden = true)

              val vizStyleUpdated = vizStyleChanged.getAndSet(false)
              val edgeWeightAttributeUpdated = edgeWeightAttributeChanged.getAndSet(false)
              val edgeWeightContextUpdated = edgeWeightContextChanged.getAndSet(false)

              // For example, an adapter over 3 nodes with a 4th node now selected differs in size;
              // with one node swapped for another at the same count, the exists check catches it.
              val updateAdapter =
                if (vizStyleUpdated || edgeWeightAttributeUpdated) true
                else if (curSelNodes.size != adapter.nodeCount) true
                else if (curSelNodes.exists(v => !adapter.contains(v))) true
                else false

              if (updateAdapter) {
                val newAdapter = createAdapter(curSelNodes, Some(adapter))
                layout.syncGraph(newAdapter, newAdapter.createEdgeWeighter(edgeWeightContext))
                _contextOption = Some(Context(layout, newAdapter, selectedOnly = true))
                selectedNodes = curSelNodes
              } else if (edgeWeightContextUpdated) {
                // Only weights changed, so the same adapter is re-synced with a weighter built
                // from the new context. After a rebuild the new weighter already uses that
                // context, which is why this is an else branch.
                layout.syncGraph(adapter, adapter.createEdgeWeighter(edgeWeightContext))
              }

              // Positions go to the view only when the layout has advanced an iteration, so idle
              // passes do not redraw.
              if (layout.iteration > iter) {
                iter = layout.iteration
                // Through the current adapter, which a rebuild in this pass has replaced.
                contextOption.foreach(_.adapter.applyNodePositions(updateView = true))
              }

              refreshRateSync.sync()
          }
        }
      } finally {
        // Runs on normal completion or exception, so after a run ends no handler sets flags and no
        // setter writes to a released layout.
        _contextOption.foreach(_.layout.release())
        _contextOption = None
      }
    }(execCtx)
  }

  /**
   * Same license check and loop as the selected-only run, but over all visible nodes. Rebuilds are
   * triggered by network edits, style or weight-attribute changes, or a change in visible node or
   * edge counts.
   */
  def invokeLayout(networkView: CyNetworkView, undoOption: Option[UndoSupport]): Future[Unit] = {

    import scala.collection.JavaConversions._

    require(LicenseManager.isActivated, "The AllegroLayout Professional License is required.")

    // updateRadius is true only when a style change caused the rebuild, and false for the first
    // adapter.
    def createAdapter(oldAdapterOption: Option[CyForceLayoutAdapter], updateRadius: Boolean): CyForceLayoutAdapter = {
      val nodesToLayOut = Cytoscape.visibleNodesOf(networkView)
      CyForceLayoutAdapterAllNodes.createAdapter(
        networkView,
        nodesToLayOut,
        edgeWeightOption,
        oldAdapterOption,
        updateRadius
      )
    }

    Future {
      undoOption.foreach(_.postEdit(new LayoutEdit("AllegroLayout", networkView)))

      // Live view collections whose visible counts are compared each pass with the adapter's
      // counts; reread after every rebuild.
      var nodes: JCollection[View[CyNode]] = networkView.getNodeViews
      var edges: JCollection[View[CyEdge]] = networkView.getEdgeViews

      networkChanged.set(false)
      edgeWeightAttributeChanged.set(false)
      edgeWeightContextChanged.set(false)
      vizStyleChanged.set(false)

      val adapter = createAdapter(None, updateRadius = false)

      val layout = createLayout()
      if (randomizeAtFirst) adapter.randomizePosition(layout.scale)
      layout.enqueueSetGraph(adapter, adapter.createEdgeWeighter(edgeWeightContext))

      _contextOption = Some(Context(layout, adapter, selectedOnly = false))
      if (randomizeAtFirst) contextOption.foreach(_.adapter.networkView.updateView())

      try {
        val f = contextOption.get.layout.enqueueContinuousLayout(serialConvergedForIdle = 30)
        val refreshRateSync = new RefreshRateSync(200, f)

        var iter: Int = 0
        while (!f.isCompleted) {
          contextOption.foreach {
            case Context(layout, adapter, _) =>
              val networkUpdated = networkChanged.getAndSet(false)
              val vizStyleUpdated = vizStyleChanged.getAndSet(false)
              val edgeWeightAttributeUpdated = edgeWeightAttributeChanged.getAndSet(false)
              val edgeWeightContextUpdated = edgeWeightContextChanged.getAndSet(false)

              val updateAdapter =
                // For example, hiding one node drops the visible node count below
                // adapter.nodeCount, which forces a rebuild even though no event flagged it.
                if (networkUpdated || vizStyleUpdated || edgeWeightAttributeUpdated) true
                else if (Cytoscape.visibleNodeCount(nodes) != adapter.nodeCount) true
                else if (Cytoscape.visibleEdgeCount(edges, nonHidden = true) != adapter.edgeCount) true
                else false

              if (updateAdapter) {
                val newAdapter = createAdapter(Some(adapter), vizStyleUpdated)
                layout.syncGraph(newAdapter, newAdapter.createEdgeWeighter(edgeWeightContext))
                _contextOption = Some(Context(layout, newAdapter, selectedOnly = false))
                nodes = networkView.getNodeViews
                edges = networkView.getEdgeViews
              } else if (edgeWeightContextUpdated) {
                layout.syncGraph(adapter, adapter.createEdgeWeighter(edgeWeightContext))
              }

              if (layout.iteration > iter) {
                iter = layout.iteration
                // Through the current adapter, which a rebuild in this pass has replaced.
                contextOption.foreach(_.adapter.applyNodePositions(updateView = true))
              }

              refreshRateSync.sync()
          }
        }
      } finally {
        _contextOption.foreach(_.layout.release())
        _contextOption = None
      }
    }(execCtx)
  }

  /**
   * Applies only to the all-nodes run on this view; it flags a rebuild when some removed edge has
   * both endpoints in the adapter and stops scanning at the first such edge.
   */
  override def handleEvent(e: AboutToRemoveEdgeViewsEvent): Unit = {
    contextOption.foreach {
      case Context(_, adapter, false) =>
        if (e.getSource == adapter.networkView) {
          val networkView = adapter.networkView
          val it = e.getPayloadCollection.iterator()
          var update = false
          var edge: CyEdge = null
          while (!update && it.hasNext) {
            edge = it.next().getModel
            update = adapter.contains(networkView.getNodeView(edge.getSource)) &&
              adapter.contains(networkView.getNodeView(edge.getTarget))
          }
          if (update) networkChanged.set(true)
        }
      case _ => // Nothing to do.
    }
  }

  /**
   * Flags a rebuild when any node view about to be removed belongs to the current adapter.
   */
  override def handleEvent(e: AboutToRemoveNodeViewsEvent): Unit = {
    contextOption.foreach {
      case Context(_, adapter, false) =>
        if (e.getSource == adapter.networkView) {
          val it = e.getPayloadCollection.iterator()
          var update = false
          while (!update && it.hasNext) { update = adapter.contains(it.next()) }
          if (update) networkChanged.set(true)
        }
      case _ => // Nothing to do.
    }
  }

  /**
   * Same test as for removed edges: only added edges whose two endpoints are both laid out matter.
   */
  override def handleEvent(e: AddedEdgeViewsEvent): Unit = {
    contextOption.foreach {
      case Context(_, adapter, false) =>
        if (e.getSource == adapter.networkView) {
          val networkView = adapter.networkView
          val it = e.getPayloadCollection.iterator()
          var update = false
          var edge: CyEdge = null
          while (!update && it.hasNext) {
            edge = it.next().getModel
            update = adapter.contains(networkView.getNodeView(edge.getSource)) &&
              adapter.contains(networkView.getNodeView(edge.getTarget))
          }
          if (update) networkChanged.set(true)
        }
      case _ => // Nothing to do.
    }
  }

  /**
   * Any node view added to the laid-out view flags a rebuild, without checking the payload.
   */
  override def handleEvent(e: AddedNodeViewsEvent): Unit = {
    contextOption.foreach {
      case Context(_, adapter, false) =>
        if (e.getSource == adapter.networkView) networkChanged.set(true)
      case _ => // Nothing to do.
    }
  }

  /**
   * Applies in both run modes, but only when the changed style is the one assigned to the laid-out
   * view.
   */
  override def handleEvent(e: VisualStyleChangedEvent): Unit = {
    contextOption.foreach {
      case Context(_, adapter, _) =>
        // It's necessary to invalidate the adapter.
        if (e.getSource == vizManager.getVisualStyle(adapter.networkView)) vizStyleChanged.set(true)
      case _ => // Nothing to do.
    }
  }

  /**
   * Applies in both run modes whenever any style is assigned to the laid-out view.
   */
  override def handleEvent(e: VisualStyleSetEvent): Unit = {
    contextOption.foreach {
      case Context(_, adapter, _) =>
        // It's necessary to invalidate the adapter.
        if (e.getNetworkView == adapter.networkView) vizStyleChanged.set(true)
      case _ => // Nothing to do.
    }
  }
}
