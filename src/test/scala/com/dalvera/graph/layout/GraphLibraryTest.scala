/*
 * Exercises the graph library without the host: SIF import into both Graph and the adapter loader,
 * splitting into connected components, filtering with parallel edges, and a graph outliving its
 * builder. It also covers XGMML export under a decimal-comma locale, panning by mouse drag, and an
 * OpenGL rendering window that is opened, drawn into and closed. twoParts gives a five-node graph
 * with the components a-b-c and d-e.
 */
package com.dalvera.graph.layout

import java.io.File
import java.nio.file.Files

import com.dalvera.graph.adapter.GraphLoader
import com.dalvera.graph.layout.util.{GraphImporter, XgmmlExport}
import com.dalvera.graph.layout.view.{GraphRendering, LayoutMouseEventListener}
import java.awt.Canvas
import java.awt.event.{InputEvent, MouseEvent}
import org.junit.Assert._
import org.junit.Test
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11._

class GraphLibraryTest {

  /** The host's sample network: 43 nodes, 44 edges, TP53 with eight partners on one line. */
  private val sample = new File("stubs/host/sample.sif").toURI.toURL

  /**
   * Every node is given as (id, 5f, 1f); edges weigh 1 except d-e, which weighs 2.
   */
  private def twoParts: Graph[String] = Graph.Builder.fromList(
    Seq("a", "b", "c", "d", "e").map((_, 5f, 1f)), Seq(("a", "b", 1f), ("b", "c", 1f), ("d", "e", 2f)), directed = false).get.toGraph

  @Test def sifReadersGiveNodesAndEdges(): Unit = {
    val graph = GraphImporter.fromSIF(sample)
    assertEquals((43, 44), (graph.nodeCount, graph.edges.size))
    // TP53's node weight is 8, the same as its number of edges.
    assertEquals((8, 8f), (graph.nodeBy("TP53").get.edges.size, graph.nodeBy("TP53").get.weight))

    val adapter = GraphLoader.fromSIF(sample)
    // each edge is in both ends' lists
    assertEquals((43, 88), (adapter.nodeCount, adapter.sumOfDegrees))
    assertEquals(8, adapter.degree(adapter.indexOptionOf("TP53").get))
  }

  @Test def splitGivesTheConnectedComponents(): Unit = {
    val parts = twoParts.split()
    assertEquals(Set(Set("a", "b", "c"), Set("d", "e")), parts.map(_.nodeIds.toSet).toSet)
    val de = parts.find(_.nodeCount == 2).get
    // The d-e part keeps its edge weight of 2.
    assertEquals(Seq(2f), de.edgeWeights)
    assertEquals(2, parts.find(_.nodeCount == 3).get.edges.size)
  }

  @Test def filterKeepsParallelEdgesAndGraphsOutliveTheirBuilder(): Unit = {
    val builder = Graph.Builder.fromList(Seq("a", "b", "c").map((_, 5f, 1f)), Seq(("a", "b", 1f), ("a", "b", 1f), ("b", "c", 1f)), directed = false).get
    val graph = builder.toGraph
    // Nodes 0 and 1 are a and b, and both parallel a-b edges survive the filter.
    assertEquals(2, graph.filter(Set(0, 1)).edges.size)
    builder.empty()
    // Emptying the builder after toGraph leaves the graph's index for c at 2.
    assertEquals(Some(2), graph.indexOptionOf("c"))
  }

  @Test def xgmmlExportReadsBack(): Unit = {
    val graph = twoParts
    // One layout step per node, placed at x = 10i and y = -i.
    val layout = graph.nodes.indices.map(i => IndexedSeq(XgmmlExport.DynamicLayout(i * 10f, -i.toFloat, 0L)))
    val file = File.createTempFile("graph", XgmmlExport.fileExtension)
    file.deleteOnExit()
    // positions keep their decimal point in a decimal-comma locale
    val locale = java.util.Locale.getDefault
    java.util.Locale.setDefault(java.util.Locale.GERMANY)
    try assertTrue(XgmmlExport.save(file.getPath, XgmmlExport.toElem(graph, "parts", layoutSeq = Some(layout))).isSuccess)
    finally java.util.Locale.setDefault(locale)

    val xml = scala.xml.XML.loadFile(file)
    assertEquals("0", (xml \ "@directed").text)
    val nodes = xml \ "node"
    // Node ids are written as their indices.
    assertEquals(graph.nodes.indices.map(_.toString), nodes.map(n => (n \ "@id").text))
    assertEquals(graph.nodes.indices.map(i => (i * 10f, -i.toFloat)),
      nodes.map(n => ((n \ "layout" \ "@x").text.toFloat, (n \ "layout" \ "@y").text.toFloat)))
    // Edges are written by node index, so a-b becomes 0-1 and d-e becomes 3-4.
    assertEquals(Set(("0", "1"), ("1", "2"), ("3", "4")), (xml \ "edge").map(e => ((e \ "@source").text, (e \ "@target").text)).toSet)
  }

  @Test def leftDragPans(): Unit = {
    val listener = new LayoutMouseEventListener {
      var center = (0f, 0f); var scale = 2f; def updateScreen(): Unit = ()
    }
    val canvas = new Canvas
    listener.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON1))
    // drag events carry the held button in their modifiers only
    listener.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 110, 50, 0, false, MouseEvent.NOBUTTON))
    // A drag of (+100, +40) at scale 2 moves the center by (-50, -20): the offset is divided by
    // the scale and the sign is reversed.
    assertEquals(((-50f, -20f), 2f), (listener.center, listener.scale))
  }

  /**
   * The timeout ends the test if the drawing thread hangs.
   */
  @Test(timeout = 30000) def renderingOpensDrawsAndCloses(): Unit = {
    val pos = IndexedSeq((0f, 0f), (100f, 0f), (100f, 100f), (0f, 100f), (50f, 50f))
    @volatile var litPixels = -1
    // runs on the drawing thread before the window goes; the last frame drawn is still in the back buffer
    val rendering = new GraphRendering(twoParts, pos, 200, 200).setOnClosed { _ =>
      val pixels = BufferUtils.createByteBuffer(200 * 200 * 4)
      glReadBuffer(GL_BACK)
      glReadPixels(0, 0, 200, 200, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
      // Counts pixels whose green byte, offset 1 of RGBA, is non-zero.
      litPixels = (0 until 200 * 200).count(i => pixels.get(i * 4 + 1) != 0)
    }
    assertTrue(rendering.start().isSuccess)
    rendering.setTitle("parts").setProgress(0.5f).setPositions(pos)
    // Gives the window time to draw frames before it is closed.
    Thread.sleep(1000)
    rendering.close()
    // Waits for the close, including the callback, so litPixels is set; it stays -1 if the
    // callback never ran, and the last check then fails.
    rendering.waitForClose()
    assertTrue(rendering.isDestroyed)
    assertTrue(s"lit pixels: $litPixels", litPixels > 0)
  }
}
