/*
 * Supplies the Cytoscape layout-algorithm plumbing that the force layouts share: one persistent
 * default context, fresh contexts on request, names taken from the abstract members, and a
 * readiness check. Implementors supply the names and undo support.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import java.util.HashSet

import org.cytoscape.model._
import org.cytoscape.view.layout._
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.work.TunableValidator.ValidationState
import org.cytoscape.work._
import org.cytoscape.work.undo.UndoSupport

import scala.collection.JavaConversions._

trait AbstractForceLayoutAlgorithm extends CyLayoutAlgorithm {

  /**
   * Created once per algorithm instance, so settings changed on it carry over between runs, while
   * createLayoutContext builds a new one on each call.
   */
  private val defaultLayoutContext = new LayoutContext

  override def createLayoutContext(): AnyRef = new LayoutContext

  override def getDefaultLayoutContext(): LayoutContext = defaultLayoutContext

  override def getName(): String = computerName

  override def toString(): String = humanName

  override def getSupportsSelectedOnly(): Boolean = true

  override def getSupportedNodeAttributeTypes(): java.util.Set[Class[_]] = new HashSet[Class[_]]()

  /**
   * Only Integer and Double edge attributes can be chosen as layout attributes, and no node
   * attribute can be.
   */
  override def getSupportedEdgeAttributeTypes(): java.util.Set[Class[_]] =
    setAsJavaSet(Set[Class[_]](classOf[Integer], classOf[java.lang.Double]))

  override def isReady(networkView: CyNetworkView, layoutContext: scala.Any, nodesToLayOut: java.util.Set[View[CyNode]], layoutAttribute: String): Boolean = {
    // An empty selection on a view that has nodes still passes. Only a missing view, a missing
    // node set, or no nodes at all returns false.
    if (networkView == null || nodesToLayOut == null || (nodesToLayOut.size == 0 && networkView.getNodeViews.size == 0)) {
      return false
    }
    layoutContext match {
      // The collected error text is discarded. Contexts without validation are always ready.
      case tv: TunableValidator ⇒
        val errorMsg = new java.lang.StringBuilder
        tv.getValidationState(errorMsg) == ValidationState.OK
      case _ ⇒ true
    }
  }

  protected def computerName: String

  protected def humanName: String

  protected def undo: UndoSupport

}
