/*
 * Wraps a Cytoscape network view as an indexed graph: each node view from cyNodes gets a dense
 * index in iteration order, and each index holds a list of edge adapters for its visible edges.
 * The vals run in declaration order, so the map is filled while nodes is built, edges then looks
 * up neighbours through it, and sumOfDegrees reads the finished lists. The abstract members are
 * called during this setup, so they must already return usable values.
 */
package com.dalvera.graph.adapter.cytoscape

import java.util

import com.dalvera.graph.adapter.{GraphAdapter, NodeAdapter}
import org.cytoscape.model.{CyEdge, CyNode}
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.view.presentation.property.BasicVisualLexicon

import scala.collection.mutable

trait CytoscapeAdapter[NODE <: NodeAdapter[View[CyNode]] ]
  extends GraphAdapter[View[CyNode], NODE] {

  def networkView: CyNetworkView

  def cyNodes: util.Collection[View[CyNode]]

  def containSelfLoop: Boolean

  def edgeWeightAttributeOption: Option[WeightAttribute]

  protected def createNodeAdapter(index: Int, id: View[CyNode]): NODE

  /**
   * Declared before nodes so it exists when the nodes initializer fills it.
   */
  private val idToIndexMap: mutable.HashMap[View[CyNode], Int] = mutable.HashMap.empty

  override val nodes: mutable.ArraySeq[NODE] = {

    val nodeIter: util.Iterator[View[CyNode]] = cyNodes.iterator()
    // The size is read apart from the iterator, so cyNodes must not change while this runs.
    val arr = new mutable.ArraySeq[NODE](cyNodes.size())
    var i = 0
    while (nodeIter.hasNext) {
      val node = nodeIter.next()
      idToIndexMap += (node -> i)
      arr(i) = createNodeAdapter(i, node)
      i+=1
    }
    arr
  }


  override val edges: mutable.ArraySeq[List[CyEdgeAdapter]] = {
    val network = networkView.getModel
    val edgesArray : mutable.ArraySeq[List[CyEdgeAdapter]] =  mutable.ArraySeq.fill(nodes.length) { List.empty }

      var i = nodes.length - 1
      while (i >= 0) {
        val nodeView = nodes(i).id
        val edgeIter = network.getAdjacentEdgeIterable(nodeView.getModel, CyEdge.Type.ANY).iterator()
        while (edgeIter.hasNext) {
          val edge = edgeIter.next()
          // Hidden edges are skipped entirely.
          if (networkView.getEdgeView(edge).getVisualProperty(BasicVisualLexicon.EDGE_VISIBLE)) {
            val s = networkView.getNodeView(edge.getSource)
            val t = networkView.getNodeView(edge.getTarget)
            if (containSelfLoop || s != t) {
              // the node at the other end of the edge
              val nb = if (nodeView == s) t else s
              // Neighbours missing from cyNodes have no index, so their edges are dropped.
              for (index <- indexOptionOf(nb)) {
                edgesArray(i) :+= new CyEdgeAdapter(index, network.getRow(edge), edgeWeightAttributeOption)
              }
            }
          }
        }
        i-=1
      }

    edgesArray
   }

  override def indexOptionOf(id: View[CyNode]): Option[Int] = idToIndexMap.get(id)

  override def contains(id: View[CyNode]): Boolean = idToIndexMap.contains(id)

  /**
   * An edge between A and B sits in both lists, adding 2.
   */
  override val sumOfDegrees: Int = edges.map { _.size } .sum
}
