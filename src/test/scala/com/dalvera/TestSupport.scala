package com.dalvera

import java.awt.Window
import javax.swing.{JDialog, JLabel, SwingUtilities}

import cytoscape.stub.model.{StubNetwork, StubNetworkView}
import org.cytoscape.model.CyNode
import org.cytoscape.view.model.View
import org.cytoscape.view.presentation.property.BasicVisualLexicon._

import scala.collection.JavaConverters._

/** Networks, views and dialog handling shared by the tests. */
object TestSupport {

  /** A network of `nodeCount` nodes with the given edges (by node index), and its view on a grid. */
  def network(nodeCount: Int, edges: (Int, Int)*): (StubNetwork, StubNetworkView) = {
    val net = new StubNetwork("test")
    val nodes = IndexedSeq.fill(nodeCount)(net.addNode())
    for ((s, t) <- edges) net.addEdge(nodes(s), nodes(t), false)
    (net, new StubNetworkView(net))
  }

  def positions(view: StubNetworkView): Seq[(Double, Double)] =
    view.getNodeViews.asScala.toSeq.map(nv => (nv.getVisualProperty(NODE_X_LOCATION).doubleValue, nv.getVisualProperty(NODE_Y_LOCATION).doubleValue))

  def nodeViews(view: StubNetworkView): java.util.List[View[CyNode]] = new java.util.ArrayList(view.getNodeViews)

  /** Runs body on the event dispatch thread, waits for it and returns its value. */
  def onEdt[T](body: => T): T = {
    var result: Option[T] = None
    SwingUtilities.invokeAndWait(new Runnable { def run(): Unit = result = Some(body) })
    result.get
  }

  def showingDialogs: Seq[JDialog] = Window.getWindows.toSeq.collect { case d: JDialog if d.isShowing => d }

  /** The texts of a window's labels, option panes included, joined by new lines. */
  def textOf(window: Window): String = {
    def texts(c: java.awt.Component): Seq[String] = c match {
      case l: JLabel => Seq(l.getText)
      case p: javax.swing.JOptionPane => Seq(String.valueOf(p.getMessage))
      case e: javax.swing.text.JTextComponent => Seq(e.getText)
      case k: java.awt.Container => k.getComponents.toSeq.flatMap(texts)
      case _ => Nil
    }
    texts(window).mkString("\n")
  }

  /**
   * Runs body while modal dialogs opened meanwhile are read and closed from another thread, then
   * waits up to `waitMs` for one more to appear; returns body's result and the dialogs' texts.
   */
  def closingDialogs[T](waitMs: Long = 0)(body: => T): (T, Seq[String]) = {
    val seen = new java.util.concurrent.ConcurrentLinkedQueue[String]()
    @volatile var running = true
    val closer = new Thread(new Runnable {
      def run(): Unit = while (running) {
        for (d <- showingDialogs) onEdt(if (d.isShowing) { seen.add(textOf(d)); d.dispose() })
        Thread.sleep(50)
      }
    })
    closer.start()
    try {
      val result = body
      val deadline = System.currentTimeMillis + waitMs
      while (seen.isEmpty && System.currentTimeMillis < deadline) Thread.sleep(50)
      (result, seen.asScala.toList)
    } finally {
      running = false
      closer.join()
    }
  }

  /** Waits until cond holds or timeoutMs passes; returns cond's last value. */
  def eventually(timeoutMs: Long)(cond: => Boolean): Boolean = {
    val deadline = System.currentTimeMillis + timeoutMs
    while (!cond && System.currentTimeMillis < deadline) Thread.sleep(50)
    cond
  }
}
