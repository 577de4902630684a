/*
 * Builds one task for laying out a network view and runs it through the given DialogTaskManager.
 * If only selected nodes should be laid out and none are selected, the layout is replaced by a
 * task that only shows an information dialog on the Swing event thread.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import java.util.LinkedList
import javax.swing.JOptionPane

import com.dalvera.csplugins.allegrolayout.internal.{Cytoscape, Swing}
import org.cytoscape.model.CyNode
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.work.{AbstractTask, TaskIterator, TaskMonitor}
import org.cytoscape.work.swing.DialogTaskManager

protected [internal] object ForceLayoutTaskManager {
  def executeTask(
    taskManager:          DialogTaskManager,
    view:                 CyNetworkView,
    selectedOnly:         Boolean,
    algorithm:            LayoutAlgorithm,
    context:              LayoutContext,
    edgeAttributeOption:  Option[String],
    updateViewOnLayout:   Boolean,
  ) = {

    val selectedNodeViews = if (selectedOnly) {
      Cytoscape.selectedNodeViewsOf(view, true)
    } else {
      // An empty list stands for "lay out all nodes" when selectedOnly is false.
      new LinkedList[View[CyNode]]()
    }

    // With nothing selected, show a notice instead of running the layout
    val task = if (selectedOnly && selectedNodeViews.isEmpty) {
      new AbstractTask() {
        override def run(taskMonitor: TaskMonitor): Unit = Swing.onEDT {
          JOptionPane.showMessageDialog(
            null, "<html><p>'selected nodes only' is set, but there is no selected node.<p><p>" +
              "Please select nodes to layout at first.</p></html>", "AllegroLayout", JOptionPane.INFORMATION_MESSAGE)
        }
      }
    } else
      // A missing edge attribute is passed to the algorithm as null, not as an Option.
      algorithm.createTask(view, context, selectedNodeViews, edgeAttributeOption.orNull, updateViewOnLayout)

    taskManager.execute(new TaskIterator(task))
  }
}
