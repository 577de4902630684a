/*
 * Checks the Cytoscape helper object on a five-node path network whose fixture hides node 4 and
 * edge 0-1, selects nodes 1 and 4, and puts a self-loop on node 3. The tests cover three things:
 * the visible and selected node views and their counts, the layout graph built from a chosen set
 * of node views, and the getDouble that Cytoscape.Implicits adds to table rows. The fixture is
 * built in the constructor, so JUnit gives each test method a fresh network.
 */
package com.dalvera.csplugins.allegrolayout.internal

import com.dalvera.TestSupport
import com.dalvera.csplugins.allegrolayout.internal.Cytoscape.Implicits._
import org.cytoscape.model.{CyNode, CyRow}
import org.cytoscape.view.model.View
import org.cytoscape.view.presentation.property.BasicVisualLexicon._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._
import scala.util.Try

class CytoscapeTest {

  /** Nodes 0-4 on a path, a self-loop on 3; node 4 hidden, nodes 1 and 4 selected, edge 0-1 hidden. */
  private val (network, view) = TestSupport.network(5, (0, 1), (1, 2), (2, 3), (3, 3), (3, 4))
  /**
   * The tests treat index i of this buffer as node i of the fixture's edge pairs.
   */
  private val nodes = TestSupport.nodeViews(view).asScala
  nodes(4).setVisualProperty(NODE_VISIBLE, false)
  for (i <- Seq(1, 4)) nodes(i).setVisualProperty(NODE_SELECTED, true)
  // Index 0 of the edge list is taken to be the first pair given, 0-1.
  view.getEdgeView(network.getEdgeList.get(0)).setVisualProperty(EDGE_VISIBLE, false)

  @Test def visibleAndSelectedCounts(): Unit = {
    // Hidden node 4 drops out and the remaining views keep their order.
    assertEquals(nodes.take(4), Cytoscape.visibleNodesOf(view).asScala)
    // With true, the selected but hidden node 4 is left out; with false on the next line it is
    // kept.
    assertEquals(Seq(nodes(1)), Cytoscape.selectedNodeViewsOf(view, true).asScala)
    assertEquals(Seq(nodes(1), nodes(4)), Cytoscape.selectedNodeViewsOf(view, false).asScala)
    assertEquals(4, Cytoscape.visibleNodeCount(view.getNodeViews))
    // the self-loop never counts, the hidden edge only when hidden ones are left out
    assertEquals(3, Cytoscape.visibleEdgeCount(view.getEdgeViews, true))
    // With false the count is 4: five edges less the 3-3 loop, with the hidden edge 0-1 still
    // counted.
    assertEquals(4, Cytoscape.visibleEdgeCount(view.getEdgeViews, false))
  }

  @Test def graphFromKeepsEdgesInsideTheNodes(): Unit = {
    // Node 0 gets unequal width and height, so the radius check below shows which of the two sizes
    // reaches r.
    nodes(0).setVisualProperty(NODE_WIDTH, 40.0)
    nodes(0).setVisualProperty(NODE_HEIGHT, 80.0)
    // Only nodes 0-2 are given, and every edge gets weight 2.
    val part = Cytoscape.graphFrom(view, nodes.take(3).asJava, _ => 2f)
    assertEquals(nodes.take(3).toSet, part.nodeIds.toSet)
    // Maps each edge to the set of its end indices, so direction does not matter; a self-loop
    // would become a one-element set.
    def ends(g: com.dalvera.graph.layout.Graph[View[CyNode]]) = g.edges.map { case (a, b, _) => Set(nodes.indexOf(a.id), nodes.indexOf(b.id)) }.toSet
    // Edge 2-3 leaves the part and is dropped, while the hidden edge 0-1 is kept.
    assertEquals(Set(Set(0, 1), Set(1, 2)), ends(part))
    assertEquals(40f, part.nodeBy(nodes(0)).get.r, 0f)
    // Node 1 has two edges inside the part, each weighted 2, and the expected weight is 4.
    assertEquals(4f, part.nodeBy(nodes(1)).get.weight, 0f)
    // Over all views the 3-3 loop is absent, which would appear as Set(3), and the edge to hidden
    // node 4 stays.
    assertEquals(Set(Set(0, 1), Set(1, 2), Set(2, 3), Set(3, 4)), ends(Cytoscape.graphFrom(view, view.getNodeViews, _ => 1f)))
  }

  @Test def rowDoublesFromNumericColumnsOnly(): Unit = {
    val table = network.getDefaultNodeTable
    table.createColumn("i", classOf[Integer], false)
    table.createColumn("l", classOf[java.lang.Long], false)
    table.createColumn("d", classOf[java.lang.Double], false)
    val row = network.getRow(nodes(0).getModel)
    // 40000000000 is beyond the Int range, so the Long column must convert without truncation.
    row.set("i", Integer.valueOf(3)); row.set("l", java.lang.Long.valueOf(40000000000L)); row.set("d", java.lang.Double.valueOf(2.5))
    assertEquals(Seq(3.0, 4e10, 2.5), Seq("i", "l", "d").map(row.getDouble))
    // a text column, and a row with no value
    row.set("name", "n0")
    // Returns the message of the IllegalArgumentException; if getDouble succeeds, failed.get
    // throws and the test fails.
    def error(r: CyRow, column: String) = Try(r.getDouble(column)).failed.get.asInstanceOf[IllegalArgumentException].getMessage
    assertTrue(error(row, "name").startsWith("failed to get double"))
    // Node 1's row never had "d" set, so its value is missing.
    assertTrue(error(network.getRow(nodes(1).getModel), "d").startsWith("No value"))
  }
}
