/*
 * Builds Cytoscape force-directed layout algorithms as anonymous subclasses of a sealed base
 * class, each supplying a force model, Runge-Kutta parameters and a default iteration cap.
 * Cytoscape asks an algorithm for a LayoutContext through createLayoutContext and later passes it
 * back to createTaskIterator. That method returns a PartitionLayoutTask whose layoutPartition runs
 * once per partition, either on the CPU with NoCLForceLayout or on an OpenCL device with
 * CLForceLayout, depending on node count and the selected device. Both the license check and the
 * task's cancelled flag are read while building or running the layout.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout

import javax.swing.JOptionPane

import com.dalvera.csplugins.allegrolayout.internal.LicenseManager
import com.dalvera.graph.layout.{Float2Seq, Graph}
import com.dalvera.graph.layout.force.{Force, ForceLayout}
import com.dalvera.graph.layout.force.lwjgl.CLForceLayout
import com.dalvera.graph.layout.force.nocl.{NoCLForceLayout, RungeKutta}
import com.dalvera.lwjgl.opencl.LWJGLLoader
import com.dalvera.lwjgl.opencl._
import org.cytoscape.model.CyNode
import org.cytoscape.view.layout.AbstractLayoutAlgorithm
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.work.{AbstractTask, TaskIterator, TaskMonitor}
import org.cytoscape.work.undo.UndoSupport
import scala.collection.JavaConversions._
import scala.math.sqrt
import scala.util.Try

object LayoutAlgorithm {

  /**
   * Pairs the identifier Cytoscape registers the layout under with the title shown to users.
   */
  case class LayoutName(forComputer: String, forHuman: String)

  def springElectric(baseName: String, edgeRepulsion: Boolean, undo: UndoSupport): LayoutAlgorithm = {
    val name = layoutName(baseName, edgeRepulsion)

    // The value given here becomes the default in the LayoutContext made by createLayoutContext;
    // the algorithms use 2500 or 1500.
    new LayoutAlgorithm(name.forComputer, name.forHuman, edgeRepulsion, undo,
      maxIterations = 2500) {

      def createForce(averageNodeRadius: Float, scale: Float) = Force.springElectric(averageNodeRadius, scale, edgeRepulsion)
      protected def createParam = RungeKutta.springElectricParam
    }
  }

  /**
   * The dialog opens as soon as this is called, which happens while the iterator is being built
   * and before any task runs. The returned task only sets a title and status message and does
   * nothing when given a null monitor.
   */
  private def licenseInfoTask(layoutName: String) = {
    val line1 = "The professional license is required"
    val line2 = s"to run $layoutName."
    JOptionPane.showMessageDialog(null, s"<html><p>$line1<br/>$line2</p></html>",
      "AllegroLayout", JOptionPane.INFORMATION_MESSAGE)
    new TaskIterator(new AbstractTask {
      def run(taskMonitor: TaskMonitor) = taskMonitor match {
        case null =>
        case m: TaskMonitor =>
          m.setTitle(layoutName)
          m.setStatusMessage(s"$line1 $line2")
      }
    })
  }

  def poly15Log(baseName: String, edgeRepulsion: Boolean, undo: UndoSupport): LayoutAlgorithm = {
    val name = layoutName(baseName, edgeRepulsion)

    new LayoutAlgorithm(name.forComputer, name.forHuman, edgeRepulsion, undo,
      maxIterations = 2500) {

      def createForce(averageNodeRadius: Float, scale: Float) =
        Force.poly15Log(averageNodeRadius, scale, edgeRepulsion)

      protected def createParam = RungeKutta.poly15LogParam

      // When LicenseManager.isActivated is false, Cytoscape receives the notice task instead of a
      // layout, so no positions change.
      override def createTaskIterator(networkView: CyNetworkView, layoutContext: Any,
                                      nodesToLayOut: java.util.Set[View[CyNode]], layoutAttribute: String) =
        if (LicenseManager.isActivated) {
            super.createTaskIterator(
              networkView, layoutContext, nodesToLayOut, layoutAttribute)
        } else {
          licenseInfoTask(name.forHuman)
        }
    }
  }

  def poly20Log(baseName: String, edgeRepulsion: Boolean, undo: UndoSupport): LayoutAlgorithm = {
    val name = layoutName(baseName, edgeRepulsion)

    new LayoutAlgorithm(name.forComputer, name.forHuman, edgeRepulsion, undo,
      maxIterations = 1500) {

      def createForce(averageNodeRadius: Float, scale: Float) =
        Force.poly20Log(averageNodeRadius, scale, edgeRepulsion)

      protected def createParam = RungeKutta.poly20LogParam

      override def createTaskIterator(networkView: CyNetworkView, layoutContext: Any,
                                      nodesToLayOut: java.util.Set[View[CyNode]], layoutAttribute: String) =
        if (LicenseManager.isActivated)
          super.createTaskIterator(
            networkView, layoutContext, nodesToLayOut, layoutAttribute)
        else {
          licenseInfoTask(name.forHuman)
        }
    }
  }

  def fruchtermanReingold(baseName: String, edgeRepulsion: Boolean, undo: UndoSupport): LayoutAlgorithm = {
    val name = layoutName(baseName, edgeRepulsion)

    new LayoutAlgorithm(name.forComputer, name.forHuman, edgeRepulsion, undo,
      maxIterations = 1500) {

      def createForce(averageNodeRadius: Float, scale: Float) =
        Force.fruchtermanReingold(averageNodeRadius, scale, edgeRepulsion)

      protected def createParam = RungeKutta.fruchtermanReingoldParam
    }
  }

  /**
   * For baseName "Poly 15 Log" with edgeRepulsion true this gives "allegro-poly-15-log-edge" and
   * "Allegro Edge-Repulsive Poly 15 Log". Only spaces are replaced, so other characters are kept
   * in the identifier.
   */
  private def layoutName(baseName: String, edgeRepulsion: Boolean) = {
    val computerName = s"allegro-${baseName.toLowerCase.replace(' ', '-')}" +
      (if (edgeRepulsion) "-edge" else "")

    val humanName = s"Allegro ${if (edgeRepulsion) "Edge-Repulsive " else ""}$baseName"

    LayoutName(computerName, humanName)
  }

  /**
   * Returns the loader's Try, so a failure comes back as a value and is not thrown here.
   */
  def initialize(): Try[Unit] = LWJGLLoader.initialize()

  def cacheAllBinaries(): Unit = CLForceLayout.cacheAllBinaries()

  def clearAllBinaries(): Unit = CLForceLayout.clearAllBinaries()
}

/**
 * Being sealed, its only subclasses are the anonymous ones built by the factories in this file.
 */
sealed abstract protected class LayoutAlgorithm(computerName: String,
                               humanName: String,
                               edgeRepulsion: Boolean,
                               undo: UndoSupport,
                               maxIterations: Int)
  extends AbstractLayoutAlgorithm(computerName, humanName, undo) {

  override def getSupportsSelectedOnly() = true

  /**
   * The layout offers Integer and Double edge columns as weight attributes.
   */
  override def getSupportedEdgeAttributeTypes(): java.util.Set[Class[_]] =
    Set[Class[_]](classOf[java.lang.Integer], classOf[java.lang.Double])

  override def createLayoutContext(): AnyRef = new LayoutContext(maxIterations)

  protected def createForce(averageNodeRadius: Float, scale: Float): Force

  protected def createParam: (Boolean) => RungeKutta.Param

  /**
   * Partitions with fewer nodes than this always use the CPU layout, whatever device is selected.
   */
  protected def minCLLayoutNodeCount = 64

  def createTaskIterator(networkView: CyNetworkView, layoutContext: Any,
                         nodesToLayOut: java.util.Set[View[CyNode]], layoutAttribute: String) = {

    // A null or empty attribute name becomes None, so the layout runs without edge weights.
    val attributeOption = if (layoutAttribute == null || layoutAttribute.isEmpty) None else Some(layoutAttribute)
    // The cast throws ClassCastException if the context did not come from createLayoutContext.
    val context = layoutContext.asInstanceOf[LayoutContext]
    val device: Device = {
      // Without activation an OpenCL selection is swapped for the first non-OpenCL device. The
      // selection widget is updated to match, and the .get throws if no such device is listed.
      if (!LicenseManager.isActivated && context.isCL) {
        val noCLDev = context.devices.find(_.noCL).get
        context.deviceSelection.setSelectedValue(noCLDev)
        noCLDev
      }
      else
        context.getSelectedDevice
    }

    new TaskIterator(
      new PartitionLayoutTask(
        toString,
        false,
        networkView, nodesToLayOut, attributeOption,
        context.edgeWeighter, undo) {

        override def beforeLayout(taskMonitor: Option[TaskMonitor]) = for (m <- taskMonitor)
          m.setStatusMessage(s"Max iterations: ${context.maxIterations}, OpenCL: ${device.name}")

        def afterLayout(taskMonitor: Option[TaskMonitor], maxProgress: Double) = for (m <- taskMonitor) {
          // maxProgress is a percentage; for example 40.0 with maxIterations 2500 gives 1000.
          val iter = (maxProgress * context.maxIterations / 100.0).toInt
          m.setStatusMessage(s"layout ${if (cancelled) "cancelled" else "completed"} in $iter iterations")
        }

        def layoutPartition(graph: Graph[View[CyNode]],
                            pos: IndexedSeq[(Float, Float)],
                            updateProgress: (Double) => Unit): IndexedSeq[(Float, Float)] = {

          val (iteration: Int, layoutPos) = {
            // Zero or one node needs no simulation, so positions are kept and one iteration is
            // reported.
            if (graph.nodeCount <= 1)
              (1, pos)
            else {

              val posSeq =
                // Randomizing scatters new positions inside the bounding box of the current ones,
                // which keeps the layout in the same region of the canvas.
                if (context.randomize) {
                  val (xs, ys) = pos.unzip
                  Float2Seq.randomPos(xs.min, ys.min, xs.max, ys.max, pos.length)
                }
                else
                  Float2Seq(pos)

              // The context scale is a percentage, so 100 becomes 1.0.
              val force = createForce(
                graph.averageRadius, context.scale.toFloat / 100.0f)
              // Progress is reported every tenth iteration, and the task's cancelled flag is
              // returned to the layout after each one.
              def onIterationCompleted(forceLayout: ForceLayout, iteration: Int) = {
                if (iteration % 10 == 0)
                  updateProgress(iteration * 100.0 / context.maxIterations)
                cancelled
              }

              if (graph.nodeCount < minCLLayoutNodeCount || device.noCL) {
                val layout = NoCLForceLayout(graph, posSeq, force, createParam, context.maxIterations)
                layout.run(context.noOverlap, onIterationCompleted)
                (layout.iteration, layout.pos)
              }

              else {
                // Reaching this branch means the device is not marked noCL; the .get throws if it
                // still has no OpenCL device.
                val clDevice = device.clDevice.get

                val clContext = clDevice.createContext()

                val clQueue = clDevice.createCommandQueue(context = clContext)

                // The queue and context are released once the block ends, so they live only while
                // this partition is laid out.
                autoRelease(clQueue, clContext) {

                  val layout = CLForceLayout(graph, posSeq, force, createParam,
                    collectDeviceStat = false, context.maxIterations, clQueue)
                  layout.run(context.noOverlap, onIterationCompleted)
                  (layout.iteration, layout.pos)
                }
              }
            }
          }
          // This final report covers runs that stop early; for example, stopping at 1200 of 1500
          // iterations reports 80.
          updateProgress(iteration * 100.0 / context.maxIterations)

          // Two nodes: keep the first in place and put the second straight below it at the laid-out distance
          if (pos.size == 2) {
            val ((x0, y0), (x1, y1)) = (layoutPos(0), layoutPos(1))
            val dx = x1-x0; val dy = y1-y0
            // The check uses pos.size, not graph.nodeCount. For laid-out points (0,0) and (3,4)
            // the length is 5, so the result is (0,0) and (0,5).
            val length = sqrt(dx*dx + dy*dy).toFloat
            IndexedSeq((x0, y0), (x0, y0+length))
          }
          else
            // Every other partition size keeps the positions the layout produced, unchanged.
            layoutPos
        }
    })
  }
}
