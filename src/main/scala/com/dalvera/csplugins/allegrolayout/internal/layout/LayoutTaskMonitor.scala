/*
 * Cytoscape TaskMonitor extended with callbacks for node positions and layout completion.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout

import org.cytoscape.work.TaskMonitor

trait LayoutTaskMonitor extends TaskMonitor {
  def setPositions(pos: IndexedSeq[(Float, Float)]): Unit

  def layoutFinished(): Unit
}
