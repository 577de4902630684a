/*
 * Defines the concrete force layouts that Cytoscape offers. Each factory in the companion pairs a
 * LayoutModel, with or without edge repulsion, with derived names and a license rule.
 * createTaskIterator wraps one task. If the rule holds, that task is a ForceLayoutTask over the
 * selected nodes or all visible nodes. Otherwise a dialog is shown and the task only reports the
 * message. Every instance also registers a listener that changes its default context's device when
 * the license state changes.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import java.util.{Collection => JCollection}
import javax.swing.JOptionPane

import com.dalvera.csplugins.allegrolayout.internal.{Cytoscape, LicenseManager}
import com.dalvera.graph.layout.force._
import com.dalvera.license.l4j.{DualLicenseManager, LicenseEventListener}
import com.dalvera.lwjgl.LWJGLLoader
import org.cytoscape.model._
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.work._
import org.cytoscape.work.undo.UndoSupport

import scala.util.Try

/**
 * Because the class is sealed, its only subclasses are the anonymous ones built by the companion
 * factories.
 */
sealed abstract class LayoutAlgorithm(
  override val computerName: String,
  override val humanName: String,
  val layoutModel: LayoutModel,
  override val undo: UndoSupport
) extends AbstractForceLayoutAlgorithm {

  protected def licenseValid: Boolean

  def createTaskIterator(
    networkView: CyNetworkView,
    context: scala.Any,
    nodesToLayOut: java.util.Set[View[CyNode]],
    layoutAttribute: String
  ): TaskIterator = {
    // The unchecked cast throws ClassCastException for any context that is not a LayoutContext.
    // Tasks created through this path pass updateViewOnLayout as false.
    new TaskIterator(createTask(networkView, context.asInstanceOf[LayoutContext], nodesToLayOut, layoutAttribute, false))
  }

  def createTask(networkView: CyNetworkView, layoutContext: LayoutContext, nodesToLayOut: JCollection[View[CyNode]], layoutAttribute: String, updateViewOnLayout: Boolean): Task = {
    licenseValid match {
      case true ⇒
        // Given a null or empty selection, the layout covers every visible node and sets
        // fitContent. An explicit selection leaves fitContent false.
        val (nodes, fitContent) = if (nodesToLayOut == null || nodesToLayOut.size == 0) {
          (Cytoscape.visibleNodesOf(networkView), true)
        } else {
          (nodesToLayOut, false)
        }
        // Null or empty inputs are turned into None here, so ForceLayoutTask receives Options
        // instead of nulls.
        val attributeOption = if (layoutAttribute == null || layoutAttribute.isEmpty) None else Some(layoutAttribute)
        val undoOption = if (undo == null) None else Some(undo)
        new ForceLayoutTask(toString, networkView, nodes, layoutModel, layoutContext, attributeOption, updateViewOnLayout, fitContent, undoOption)
      case false ⇒
        val line1 = "The professional license is required"
        val line2 = s"to run <b>$humanName.</b>"
        // The modal dialog has no parent and appears while the task is being created, before
        // anything runs.
        JOptionPane.showMessageDialog(null, "<html><p>" + line1 + "<br/>" + line2 + "</p></html>", "AllegroLayout", JOptionPane.INFORMATION_MESSAGE)

        new AbstractTask() {
          // This task performs no layout. It only shows the same message, and does nothing when it
          // is given no monitor.
          def run(taskMonitor: TaskMonitor): Unit = if (taskMonitor != null) {
            taskMonitor.setTitle(humanName)
            taskMonitor.setStatusMessage(line1 + " " + line2)
          }
        }
    }
  }

  // Switch the default device whenever the license state changes
  LicenseManager.addLicenseEventListener(new LicenseEventListener {
    // Each constructed algorithm adds its own listener. Activation selects the most powerful
    // device and deactivation selects the non-CL device, but only on the default context and not
    // on contexts already created.
    override def licenseUpdated(source: DualLicenseManager): Unit = {
      val device = if (source.isActivated) {
        Device.mostPowerfulDevice
      } else {
        Device.nonCL
      }
      getDefaultLayoutContext.setSelectedDevice(device)
    }
  })
}

object LayoutAlgorithm {

  def springElectric(edgeRepulsion: Boolean, undo: UndoSupport): LayoutAlgorithm = {
    val model = if (edgeRepulsion) SpringElectricEdgeModel else SpringElectricModel
    val name = layoutName(model.name)
    new LayoutAlgorithm(name.forComputer, name.forHuman, model, undo) {
      // The plain spring-electric model runs without a license. The edge-repulsion variant
      // requires activation.
      override protected def licenseValid: Boolean = !edgeRepulsion || LicenseManager.isActivated
    }
  }

  def fruchtermanReingold(edgeRepulsion: Boolean, undo: UndoSupport): LayoutAlgorithm = {
    val model = if (edgeRepulsion) FruchtermanReingoldEdgeModel else FruchtermanReingoldModel
    val name = layoutName(model.name)
    new LayoutAlgorithm(name.forComputer, name.forHuman, model, undo) {
      // As with spring-electric, only the edge-repulsion variant is gated.
      override protected def licenseValid: Boolean = !edgeRepulsion || LicenseManager.isActivated
    }
  }

  def weakClustering(edgeRepulsion: Boolean, undo: UndoSupport): LayoutAlgorithm = {
    val model = if (edgeRepulsion) WeakClusteringEdgeModel else WeakClusteringModel
    val name = layoutName(model.name)
    new LayoutAlgorithm(name.forComputer, name.forHuman, model, undo) {
      // Clustering layouts require activation whether or not edge repulsion is used.
      override protected def licenseValid: Boolean = LicenseManager.isActivated
    }
  }

  def strongClustering(edgeRepulsion: Boolean, undo: UndoSupport): LayoutAlgorithm = {
    val model = if (edgeRepulsion) StrongClusteringEdgeModel else StrongClusteringModel
    val name = layoutName(model.name)
    new LayoutAlgorithm(name.forComputer, name.forHuman, model, undo) {
      override protected def licenseValid: Boolean = LicenseManager.isActivated
    }
  }

  case class LayoutName(forComputer: String, forHuman: String)

  private def layoutName(name: String): LayoutName = {
    // For example, "Weak Clustering" becomes "allegro-weak-clustering" and "Allegro Weak
    // Clustering". Only spaces are replaced.
    val computerName = "allegro-" + name.toLowerCase.replace(' ', '-')
    val humanName = "Allegro " + name
    LayoutName(computerName, humanName)
  }

  /**
   * The Try from LWJGLLoader is returned unchanged, so callers see a loading failure as a Failure.
   */
  def initialize(): Try[Unit] = LWJGLLoader.initialize()

  def isInitialized: Boolean = LWJGLLoader.isInitialized

  /**
   * prepare and clear delegate directly to ForceLayoutBuilder.
   */
  def prepare(): Unit = ForceLayoutBuilder.prepare()
  def clear(): Unit = ForceLayoutBuilder.clear()

}
