/*
 * Combines per-partition percentages into one overall progress by weighting each with its share,
 * and forwards it to a TaskMonitor when one exists. A null monitor yields `Dummy`, which ignores
 * updates.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout

import org.cytoscape.work.TaskMonitor

sealed trait PartitionTaskMonitor {
  def taskMonitor: Option[TaskMonitor]

  def weights: IndexedSeq[Double]

  def progresses: Array[Double]

  /**
   * Stores one partition's percent, then sends the weighted total as a 0 to 1 fraction, locking on
   * the Option object.
   */
  def updateProgress(id: Int)(percent: Double) {
    require(id >= 0 && id < progresses.length)
    require(percent >= 0.0 && percent <= 100.0, "invalid percent value (must be between 0 and 100): " + percent)

    progresses(id) = percent

    taskMonitor.synchronized {
      taskMonitor.foreach(_.setProgress(percentProgress / 100.0))
    }
  }

  def updateMessage(msg: String): Unit = taskMonitor.map(_.setStatusMessage(msg))

  /**
   * Weights 0.6 and 0.4 with progress 50 and 100 give 30 + 40 = 70.
   */
  def percentProgress = (weights zip progresses).foldLeft(0.0) { case (sum, (w, p)) ⇒ sum + (w * p) }

  def maxProgress = (progresses max)

  require(weights.length > 0)
}

protected object PartitionTaskMonitor {
  private final class Impl(override val taskMonitor: Option[TaskMonitor], override val weights: IndexedSeq[Double]) extends PartitionTaskMonitor {
    // Weights must sum to about 1 so a finished layout reports about 100 percent.
    require(weights.sum > 0.99 && weights.sum < 1.01)

    override val progresses = new Array[Double](weights.length)
  }

  private object Dummy extends PartitionTaskMonitor {
    def taskMonitor = None
    // One slot, so the trait's non-empty requirement holds and progresses(0) can be read.
    def weights = IndexedSeq(1.0)
    def progresses = Array(0.0)
    override def updateProgress(id: Int)(percent: Double) = {}
  }

  def apply(taskMonitor: TaskMonitor, weight: IndexedSeq[Double]): PartitionTaskMonitor =
    if (taskMonitor != null) new Impl(Some(taskMonitor), weight)
    else Dummy
}
