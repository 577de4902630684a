/*
 * Renders a graph held in renderingData. Edges are drawn first as translucent line segments, then
 * nodes are drawn as circle outlines on top of them.
 */
package com.dalvera.graph.layout.view

import org.lwjgl.opengl.GL11
import GL11._

trait DrawGraph[ID] extends DrawCircle {
  /**
   * Recomputed on every call by turning each edge's endpoint ids into indices into nodePos. The
   * get throws if an id has no index.
   */
  def edges: IndexedSeq[(Int, Int)] = {
    val g = renderingData.graph
    g.edges map {
      case (n1, n2, _) =>
        (g.indexOptionOf(n1.id).get, g.indexOptionOf(n2.id).get)
    }
  }
  
  def renderingData: GraphRenderingData[ID]
  
  def drawGraph(nodeLineWidth: Float, edgeLineWidth: Float): Unit = {
    drawEdges(edgeLineWidth)
    drawNodes(nodeLineWidth)
  }
  
  def drawNodes(nodeLineWidth: Float): Unit = {
    glLineWidth(nodeLineWidth)
    glColor4f(1, 0.9f, 0.9f, 0.9f)
    // Zip pairs nodes with positions by order, stopping at the shorter sequence. Each circle's
    // radius comes from the node's r.
    renderingData.graph.nodes.zip(renderingData.nodePos).foreach {
      case (n, (x, y)) =>
        drawCircle(x, y, n.r)
    }
  }
  
  def drawEdges(edgeLineWidth: Float): Unit = {
    // Draw all edges
    val pos = renderingData.nodePos
    glLoadIdentity()
    glColor4f(0.39f, 0.625f, 0.39f, 0.5f)
    glLineWidth(edgeLineWidth)
    glBegin(GL_LINES)
    edges foreach {
      case (n1, n2) =>
        val (x1, y1) = pos(n1)
        val (x2, y2) = pos(n2)
        glVertex2f(x1, y1)
        glVertex2f(x2, y2)
    }
    glEnd()
  }
}
