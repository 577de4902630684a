/*
 * Opens the About dialog through AboutAction on the event thread with a null main frame, a browser
 * that only records URLs, and version 2.1.3 "beta". The test then reads the dialog's list rows and
 * checks that activating the first link in its HTML pane reaches the browser.
 * LayoutAlgorithm.initialize runs first so that the OpenCL rows have a device list to show.
 */
package com.dalvera.csplugins.allegrolayout.internal.action

import java.awt.{Component, Container}
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.{JEditorPane, JFrame, JList}
import javax.swing.event.HyperlinkEvent
import javax.swing.text.html.{HTML, HTMLDocument}

import com.dalvera.TestSupport.{eventually, onEdt, showingDialogs}
import com.dalvera.csplugins.allegrolayout.internal.layout.blocking.LayoutAlgorithm
import com.dalvera.lwjgl.opencl._
import org.cytoscape.application.swing.CySwingApplication
import org.cytoscape.util.swing.OpenBrowser
import org.junit.Assert._
import org.junit.Test
import org.osgi.framework.Version

import scala.collection.JavaConverters._

class AboutActionTest {
  /**
   * Depth-first walk that yields c itself, then every descendant of each Container, in component
   * order.
   */
  private def all(c: Component): Seq[Component] = c +: (c match { case k: Container => k.getComponents.toSeq.flatMap(all); case _ => Nil })

  @Test def aboutShowsProductInfoAndOpensItsLinks(): Unit = {
    // Must succeed here, because the expected rows below take listAllCLDevices.head.
    assertTrue(LayoutAlgorithm.initialize().isSuccess)
    val opened = new ConcurrentLinkedQueue[String]
    val browser = new OpenBrowser { def openURL(url: String) = opened.add(url) }
    // The four version parts are expected to show as "2.1.3-beta".
    val action = new AboutAction("Apps.AllegroLayout", "About...", new CySwingApplication { def getJFrame: JFrame = null }, browser, new Version(2, 1, 3, "beta"))
    onEdt(action.actionPerformed(null))
    // .get fails the test if no AboutDialog is showing after the action returns.
    val dlg = showingDialogs.collectFirst { case d: AboutDialog => d }.get
    try {
      val list = all(dlg).collectFirst { case l: JList[_] => l }.get.getModel
      val rows = (0 until list.getSize).map(list.getElementAt(_).toString)
      val expected = Seq("Version:</b> 2.1.3-beta", "License:</b> Community", "OpenCL Acceleration:</b> not supported",
        s"OpenCL Devices:</b> [${listAllCLDevices.head.name.trim}]", s"Java:</b> ${System.getProperty("java.version")}", s"System:</b> ${System.getProperty("os.name")}")
      assertEquals(expected.size, rows.size)
      // Rows carry HTML, so each is checked to contain the text after the closing bold tag,
      // pairwise and in order.
      for ((e, r) <- expected.zip(rows)) assertTrue(r, r.contains(e))

      val pane = all(dlg).collectFirst { case p: JEditorPane => p }.get
      def links = pane.getDocument match { case d: HTMLDocument => d.getIterator(HTML.Tag.A); case _ => null }
      // The HTML may still be loading, so this polls for up to 5000 ms until an anchor iterator is
      // valid.
      assertTrue(eventually(5000)(links != null && links.isValid))
      val url = new java.net.URL(links.getAttributes.getAttribute(HTML.Attribute.HREF).toString)
      onEdt(for (t <- Seq(HyperlinkEvent.EventType.ENTERED, HyperlinkEvent.EventType.ACTIVATED)) pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, t, url)))
      // Only one URL is recorded for the two events, so hovering opens nothing.
      assertEquals(List(url.toString), opened.asScala.toList)
    } finally dlg.dispose()
  }
}
