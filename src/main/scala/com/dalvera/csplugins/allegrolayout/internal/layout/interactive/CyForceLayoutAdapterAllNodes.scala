/*
 * Builds force-layout adapters over Cytoscape node views, optionally carrying state over from an
 * earlier adapter. Each node found in the old adapter reuses its attribute array and force data,
 * and the rest get fresh attributes and initialized default data. The center comes from the old
 * adapter if it had nodes, otherwise from the barycenter. When positions are applied, each node's
 * selection is cached, and fixed or selected nodes read their position from the view.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.interactive

import java.util

import com.dalvera.csplugins.allegrolayout.internal.layout.{CyForceLayoutAdapter, CyForceLayoutNode, NonSyncNodeAdapter}
import com.dalvera.graph.adapter.cytoscape.WeightAttribute
import com.dalvera.graph.layout.force.{DefaultForceLayoutNodeData, ForceLayoutBuilder, ForceLayoutNodeData}
import com.dalvera.graph.util.Vector2d
import org.cytoscape.model.CyNode
import org.cytoscape.view.model.{CyNetworkView, View}

object CyForceLayoutAdapterAllNodes {
  private class NodeImpl(
    override val index: Int, override val id: View[CyNode], override val attr: Array[Float],
    override val data: ForceLayoutNodeData
  ) extends NonSyncNodeAdapter {
    /**
     * Cached at construction and refreshed in applyNodePosition, so selected returns this value
     * rather than querying the view.
     */
    var _selected = getSelected

    /**
     * Shares the old node's attribute array and data object, so force state carries over to the
     * new adapter.
     */
    def this(index: Int, id: View[CyNode], node: NonSyncNodeAdapter, updateRadius: Boolean) = {
      this(index, id, node.attr, node.data)

      if (updateRadius)
        radius = getRadius
    }

    def this(index: Int, id: View[CyNode]) = {
      this(index, id, CyForceLayoutNode.getAttributes(id), DefaultForceLayoutNodeData())
      ForceLayoutBuilder.initForceLayoutNodeData(data)
    }

    @inline override def selected: Boolean = _selected
  }

  def createAdapter(view: CyNetworkView,
                    nodeViews: util.Collection[View[CyNode]],
                    edgeWeightAttributeOption: Option[WeightAttribute],
                    oldAdapterOption: Option[CyForceLayoutAdapter],
                    updateRadius: Boolean
                   ): CyForceLayoutAdapter = {
    val adapter = oldAdapterOption match {
      case Some(x) =>
        new AbstractAdapter(view, nodeViews, edgeWeightAttributeOption) {
          override def createNodeAdapter(index: Int, id: View[CyNode]): CyForceLayoutNode =
            x nodeOptionOf id match {
              // Only a NonSyncNodeAdapter is reused; any other node type, or no match, falls back
              // to a fresh node.
              case Some(oldNode: NonSyncNodeAdapter) =>
                new NodeImpl(index, id, oldNode, updateRadius)
              case _ =>
                new NodeImpl(index, id)
            }
        }
      case None =>
        new AbstractAdapter(view, nodeViews, edgeWeightAttributeOption) {
          override def createNodeAdapter(index: Int, id: View[CyNode]): NodeImpl =
            new NodeImpl(index, id)
        }
    }

    oldAdapterOption match {
      // An empty old adapter's center is not inherited; the barycenter of the new nodes is used
      // instead.
      case Some(x) if x.nodeCount > 0 =>
        adapter.center = x.center
      case _ =>
        adapter.center = adapter.calculateBaryCenter()
    }

    adapter
  }

  abstract protected class AbstractAdapter(final val networkView: CyNetworkView,
                                           final val cyNodes: util.Collection[View[CyNode]],
                                           final val edgeWeightAttributeOption: Option[WeightAttribute])
    extends CyForceLayoutAdapter {
    /**
     * Computed once at construction from the nodes' average radius.
     */
    override final var scaleUnit = calculateAverageRadius()
    override final var center = Vector2d.zero

    // Fixed or selected nodes take their position from the view instead of writing to it
    @inline final override protected def applyNodePosition(node: CyForceLayoutNode) = {
      // Both createNodeAdapter overrides build NodeImpl, so this cast holds for nodes from
      // createAdapter.
      val _node = node.asInstanceOf[NodeImpl]

      val selected = node.getSelected
      _node._selected = selected

      if (node.fixed || selected) {
        node.reloadPosition()
      } else {
        node.uploadPosition()
      }
    }
  }
}
