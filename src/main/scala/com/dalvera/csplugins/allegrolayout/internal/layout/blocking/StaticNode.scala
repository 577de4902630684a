/*
 * Node adapter whose selected flag is always false, reading its attributes from the node view and
 * holding fresh force-layout data.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import com.dalvera.csplugins.allegrolayout.internal.layout.{CyForceLayoutNode, NonSyncNodeAdapter}
import com.dalvera.graph.layout.force.DefaultForceLayoutNodeData
import com.dalvera.graph.layout.force.ForceLayoutBuilder.initForceLayoutNodeData
import org.cytoscape.model.CyNode
import org.cytoscape.view.model.View

final private class StaticNode(
  override val index: Int,
  override val id: View[CyNode]
) extends NonSyncNodeAdapter {
  @inline override def selected = false

  override val attr = CyForceLayoutNode.getAttributes(id)

  override val data = DefaultForceLayoutNodeData()

  // Runs in the constructor, after `data` is assigned, so the data is initialized before use.
  initForceLayoutNodeData(data)

}
