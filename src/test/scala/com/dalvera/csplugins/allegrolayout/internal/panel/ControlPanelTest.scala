/*
 * Builds the control panel on the event thread with the eight layouts, a stub application manager
 * whose current view the tests set, and the Tasks and Undo host from LayoutHost. The tests press
 * the run button and then check the layout, the undo edit, view updates, notices for professional
 * modes and OpenCL, the selected-nodes option, and settings reaching the task. JUnit makes a new
 * instance per test, so each test gets its own six-node ring, host and update counter.
 */
package com.dalvera.csplugins.allegrolayout.internal.panel

import java.util.concurrent.atomic.AtomicInteger

import com.dalvera.TestSupport._
import com.dalvera.csplugins.allegrolayout.internal.layout.blocking.LayoutHost._
import com.dalvera.csplugins.allegrolayout.internal.layout.blocking.{ForceLayoutTaskManager, LayoutAlgorithm, LayoutContext}
import com.dalvera.graph.layout.force.Device
import cytoscape.stub.model.StubNetworkViewManager
import org.cytoscape.application.CyApplicationManager
import org.cytoscape.application.events.SetCurrentNetworkViewEvent
import org.cytoscape.view.model.CyNetworkView
import org.cytoscape.view.model.events.NetworkViewDestroyedEvent
import org.cytoscape.view.presentation.property.BasicVisualLexicon.NODE_SELECTED
import org.junit.Assert._
import org.junit.{Assume, BeforeClass, Test}

import scala.collection.JavaConverters._

object ControlPanelTest {
  /** The device list is made once, on first use: OpenCL is loaded first, as the Activator does. */
  @BeforeClass def loadOpenCL(): Unit = LayoutAlgorithm.initialize()
}

class ControlPanelTest {
  private val undo = new Undo
  private val tasks = new Tasks
  /**
   * Set by the test thread and read by the panel through app, hence volatile.
   */
  @volatile private var current: CyNetworkView = _
  private val app = new CyApplicationManager { def getCurrentNetworkView: CyNetworkView = current }
  private val (net, view) = network(6, 0 -> 1, 1 -> 2, 2 -> 3, 3 -> 4, 4 -> 5, 5 -> 0)
  private val updates = new AtomicInteger
  // Counts view updates; one normal run is expected to cause exactly one.
  view.addUpdateListener(new Runnable { def run(): Unit = updates.incrementAndGet() })

  /** The panel as the Activator makes it, with the eight layouts. */
  private def panel(): ControlPanel = onEdt {
    import LayoutAlgorithm._
    // Two repulsion settings times four layout makers gives eight algorithms, with every variant
    // without repulsion first.
    val algorithms = for (repulsion <- List(false, true); make <- List(springElectric _, fruchtermanReingold _, strongClustering _, weakClustering _))
      yield make(repulsion, undo)
    // Some(undo) lets runs from the panel post their edits.
    new ControlPanel(app, tasks, algorithms, Some(undo))
  }

  /**
   * doClick only starts the run, so callers wait on tasks.await before checking positions.
   */
  private def press(panel: ControlPanel): Unit = onEdt(panel.runStopButton.doClick())

  @Test def runInNormalModeLaysOutTheCurrentViewAndAnimatedUpdatesItOnTheWay(): Unit = {
    current = view
    val p = panel()
    val before = positions(view).toList
    press(p)
    tasks.await()
    assertTrue(finite(view) && spread(view) && positions(view).toList != before)
    assertEquals(1, undo.edits.size)
    assertEquals(1, updates.get)
    // Animated is the Professional edition's mode: its run starts behind the licence check, and shows the nodes on their way
    val (_, animated) = network(6, 0 -> 1, 1 -> 2, 2 -> 3, 3 -> 4, 4 -> 5, 5 -> 0)
    val shown = new java.util.concurrent.ConcurrentLinkedQueue[List[(Double, Double)]]()
    animated.addUpdateListener(new Runnable { def run(): Unit = shown.add(positions(animated).toList) })
    val context = new LayoutContext
    context.randomize = true
    // Called directly with updateViewOnLayout true, the way an animated run is started; shown
    // records positions at each update.
    ForceLayoutTaskManager.executeTask(tasks, animated, false, p.selectedLayoutAlgorithm, context, None, updateViewOnLayout = true)
    tasks.await()
    // More than one update, with at least one of them before the final positions, shows the nodes
    // on their way.
    assertTrue(finite(animated) && shown.size > 1 && shown.asScala.exists(_ != positions(animated).toList))
  }

  @Test def runFollowsTheCurrentViewAndWithoutOneShowsNotice(): Unit = {
    val p = panel()
    // Run stays disabled until the panel is told of a view.
    assertFalse(onEdt(p.runStopButton.isEnabled))
    net.getDefaultEdgeTable.createColumn("weight", classOf[java.lang.Double], false)
    net.getDefaultEdgeTable.createColumn("label", classOf[String], false)
    p.handleEvent(new SetCurrentNetworkViewEvent(app, view))
    assertTrue(onEdt(p.runStopButton.isEnabled))
    // Only the numeric column is offered, after "(none)"; the String column is not.
    assertEquals(Seq("(none)", "weight"), onEdt((0 until p.edgeAttributeComboBox.getItemCount).map(p.edgeAttributeComboBox.getItemAt)))
    // the host has no current view yet, though the panel was told of one
    val before = positions(view).toList
    // Pressing Run while the host has no current view shows a notice and moves nothing.
    val (_, notices) = closingDialogs(2000)(press(p))
    assertEquals(List("Please select a network view before executing layout."), notices)
    assertEquals(before, positions(view).toList)
    // no interactive layout to stop
    p.handleEvent(new NetworkViewDestroyedEvent(new StubNetworkViewManager))
    assertTrue(onEdt(p.isRunButton && p.runStopButton.isEnabled))
    // A null view disables Run and clears the column list back to "(none)".
    p.handleEvent(new SetCurrentNetworkViewEvent(app, null))
    assertFalse(onEdt(p.runStopButton.isEnabled))
    assertEquals(Seq("(none)"), onEdt((0 until p.edgeAttributeComboBox.getItemCount).map(p.edgeAttributeComboBox.getItemAt)))
  }

  @Test def professionalModesAndOpenCLWithoutLicenceShowNoticeAndFallBack(): Unit = {
    current = view
    val p = panel()
    val before = positions(view).toList
    for (mode <- Seq(LayoutMode.Animated, LayoutMode.Interactive)) {
      // Choosing a professional mode shows a notice and puts the mode back to Normal.
      val (_, notices) = closingDialogs(2000)(onEdt(p.layoutModeComboBox.setSelectedItem(mode)))
      assertEquals(List(s"'$mode' is only supported by the Professional edition."), notices)
      assertEquals(LayoutMode.Normal, onEdt(p.selectedLayoutMode))
    }
    // still the one-off layout, not the interactive one
    press(p)
    tasks.await()
    // After a normal run the button is again Run, not Stop.
    assertTrue(onEdt(p.isRunButton) && positions(view).toList != before && tasks.said("Layout Time"))
    val cl = Device.list.find(_.isCL)
    Assume.assumeTrue("no OpenCL device listed", cl.isDefined)
    // Choosing an OpenCL device shows a notice and resets the choice to the non-OpenCL device.
    val (_, notices) = closingDialogs(2000)(onEdt(p.deviceComboBox.setSelectedItem(cl.get)))
    assertEquals(List("OpenCL acceleration is only supported by the Professional edition."), notices)
    assertEquals(Device.nonCL, onEdt(p.selectedDevice))
  }

  @Test def selectedNodesOnlyNeedsASelectionAndMovesOnlyIt(): Unit = {
    current = view
    val p = panel()
    onEdt(p.selectedNodesOnlyCheckBox.doClick())
    val before = positions(view).toList
    // With no node selected, the run shows a notice about the missing selection and moves nothing.
    val (_, notices) = closingDialogs(2000) { press(p); tasks.await() }
    assertEquals(1, notices.size)
    assertTrue(notices.head, notices.head.contains("there is no selected node"))
    assertEquals(before, positions(view).toList)
    val nodes = nodeViews(view).asScala
    // Once nodes 1-3 are selected, only those nodes move.
    for (i <- Seq(1, 2, 3)) nodes(i).setVisualProperty(NODE_SELECTED, true)
    press(p)
    tasks.await()
    val after = positions(view).toList
    assertEquals(Seq(0, 4, 5).map(before), Seq(0, 4, 5).map(after))
    assertTrue(Seq(1, 2, 3).map(before) != Seq(1, 2, 3).map(after))
  }

  @Test def settingsReachTheLayout(): Unit = {
    current = view
    val p = panel()
    // Asks for 10 iterations and toggles the no-overlap option, after which the run reports no
    // overlap step.
    onEdt { p.maxIterationsTextField.setValue(10); p.noOverlapIterationCheckBox.doClick() }
    press(p)
    tasks.await()
    // fewer than 30 iterations are not taken
    assertTrue(tasks.messages.toString, tasks.said("Max iterations: 30") && !tasks.said("overlapping"))
  }
}
