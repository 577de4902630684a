/*
 * Wraps a layout algorithm as a Cytoscape task. run titles the monitor and, only when the graph
 * has nodes, posts an undo edit for the view, times the subclass's doLayout and reports the
 * elapsed seconds. It then records the layout name in a hidden network column.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import java.util.Locale

import com.dalvera.graph.adapter.cytoscape.{CyNodeAdapter, CytoscapeAdapter}
import org.cytoscape.model.CyNetwork
import org.cytoscape.view.layout.LayoutEdit
import org.cytoscape.work.undo.UndoSupport
import org.cytoscape.work.{Task, TaskMonitor}

trait LayoutTask[NODE <: CyNodeAdapter] extends Task {
  protected def adapter: CytoscapeAdapter[NODE]

  protected def layoutName: String

  protected def undoOption: Option[UndoSupport]

  override def run(taskMonitor: TaskMonitor): Unit = {
    taskMonitor.setTitle(layoutName)

    if (adapter.nodeCount > 0) {
      val networkView = adapter.networkView
      // The edit is posted before doLayout, so it is built while the view still holds the
      // pre-layout positions.
      undoOption foreach (_ postEdit new LayoutEdit(layoutName, networkView))

      val startTime = System.nanoTime
      doLayout(taskMonitor)
      val endTime = System.nanoTime
      // Nanoseconds to seconds, e.g. 1,234,000,000 ns gives 1.234.
      val elapsed = (endTime - startTime) / 1e9d

      taskMonitor.setStatusMessage(s"Layout Time: ${"%.3f".formatLocal(Locale.US, elapsed)} seconds")

      val network = networkView.getModel
      val networkAttributes = network.getRow(network, CyNetwork.HIDDEN_ATTRS)
      val networkTable = networkAttributes.getTable

      val colNameOfLayoutAlgorithm = "layoutAlgorithm"
      // The column is created only if it is absent, since creating an existing column again would
      // fail.
      if (networkTable.getColumn(colNameOfLayoutAlgorithm) == null) {
        networkTable.createColumn(colNameOfLayoutAlgorithm, classOf[String], true)
      }

      networkAttributes.set(colNameOfLayoutAlgorithm, layoutName)
    }
  }

  protected def doLayout(taskMonitor: TaskMonitor): Unit
}
