/*
 * Builds a force-layout adapter over the given node views, optionally carrying layout state over
 * from a previous adapter. When an old adapter is supplied, each node it already knows keeps that
 * node's layout data object, and other nodes get freshly initialized data. Every node reports
 * itself as unselected. The adapter never writes positions per node and only refreshes the network
 * view on request.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.interactive

import java.util

import com.dalvera.csplugins.allegrolayout.internal.layout._
import com.dalvera.graph.adapter.cytoscape.WeightAttribute
import com.dalvera.graph.layout.force.{DefaultForceLayoutNodeData, ForceLayoutBuilder, ForceLayoutNodeData}
import com.dalvera.graph.util.Vector2d
import org.cytoscape.model.CyNode
import org.cytoscape.view.model.{CyNetworkView, View}

object CyForceLayoutAdapterSelectedOnly {

  def createAdapter(view: CyNetworkView, nodeViews: util.Collection[View[CyNode]],
    edgeWeightAttributeOption: Option[WeightAttribute], oldAdapterOption: Option[CyForceLayoutAdapter]): CyForceLayoutAdapter = {
    oldAdapterOption match {
      case Some(x) =>

        new AbstractAdapter(view, nodeViews, edgeWeightAttributeOption) {

          override def createNodeAdapter(index: Int, id: View[CyNode]): CyForceLayoutNode = {
            // Passing the old node hands over its data object itself, so the layout continues from
            // the earlier state instead of restarting.
            x.nodeOptionOf(id) match {
              case Some(oldNode) => new NodeImpl(index, id, oldNode)
              case None => new NodeImpl(index, id)
            }
          }
        }

      case None =>

        new AbstractAdapter(view, nodeViews, edgeWeightAttributeOption) {
          override def createNodeAdapter(index: Int, id: View[CyNode]): NodeImpl = {
            new NodeImpl(index, id)
          }
        }
    }
  }

  private final class NodeImpl(override val index: Int, override val id: View[CyNode], override val data: ForceLayoutNodeData) extends SyncNodeAdapter {

    def this(index: Int, id: View[CyNode], node: CyForceLayoutNode) {
      this(index, id, node.data)
    }

    def this(index: Int, id: View[CyNode]) {
      // New data is initialized right away so that nodes not known to the old adapter start in a
      // usable state.
      this(index, id, DefaultForceLayoutNodeData())
      ForceLayoutBuilder.initForceLayoutNodeData(data)
    }

    override def selected: Boolean = false
  }

  private abstract class AbstractAdapter(
    override final val networkView: CyNetworkView,
    override final val cyNodes: util.Collection[View[CyNode]],
    override final val edgeWeightAttributeOption: Option[WeightAttribute]) extends CyForceLayoutAdapter {

    /**
     * These are computed once at construction, after the constructor fields they may read have
     * been set.
     */
    override final var center: Vector2d = calculateBaryCenter()
    override final var scaleUnit: Float = calculateAverageRadius()

    override def applyNodePositions(updateView: Boolean): Unit = {
      if(updateView)
        networkView.updateView()
    }

    /**
     * Per-node application is a no-op.
     */
    @inline override protected def applyNodePosition(node: CyForceLayoutNode): Unit = { /* do nothing */ }
  }
}
