package com.dalvera.csplugins.allegrolayout.internal

import java.io.File
import javax.swing.{JMenu, JMenuItem}

import com.dalvera.TestSupport.{eventually, onEdt}
import cytoscape.stub.host.Host
import org.cytoscape.application.swing.{CyAction, CytoPanelComponent}
import org.cytoscape.view.layout.CyLayoutAlgorithm
import org.cytoscape.view.presentation.property.BasicVisualLexicon._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** The app started as the host starts it: its bundle jar installed and started in a framework. */
class ActivatorTest {

  private def items(menu: JMenu): Seq[String] =
    menu.getMenuComponents.toSeq.collect { case i: JMenuItem => i.getText }

  @Test def startRegistersMenusLayoutsAndPanelAndStopClearsBinaries(): Unit = {
    val host = Host.start(new File(System.getProperty("bundle.jar")), new File("stubs/host/karaf"))
    try {
      val view = host.loadNetwork(new File("stubs/host/sample.sif"))
      assertTrue(host.awaitServices(classOf[CyLayoutAlgorithm], 8, 60000))
      assertTrue(host.awaitServices(classOf[CyAction], 6, 10000))
      assertTrue(host.awaitServices(classOf[CytoPanelComponent], 1, 10000))
      onEdt(()) // the menus are built on the event thread

      val models = Seq("Spring-Electric", "Fruchterman-Reingold", "Strong Clustering", "Weak Clustering")
      val titles = models.map("Allegro " + _) ++ models.map("Allegro Edge-Repulsive " + _)
      assertEquals(titles, items(host.window.layoutMenu))
      assertEquals(Seq("About...", "Support Forums", "Online Store", "Activate License..."),
        items(host.window.menu("Apps.AllegroLayout")).filterNot(_ == "Help"))
      assertEquals(Seq("OpenCL Acceleration", "Layout Algorithms"), items(host.window.menu("Apps.AllegroLayout.Help")))
      assertEquals("AllegroLayout", host.services(classOf[CytoPanelComponent]).get(0).getTitle)

      // The Help, Support Forums and Online Store items open their pages.
      val actions = host.services(classOf[CyAction]).asScala
      for (name <- Seq("OpenCL Acceleration", "Layout Algorithms", "Support Forums", "Online Store"))
        actions.find(_.getName == name).get.actionPerformed(null)
      assertEquals(4, host.openedUrls.size)
      assertTrue(host.openedUrls.asScala.forall(_.startsWith("http://vendor.example/")))

      // Spring-Electric from the Layout menu moves the nodes.
      val before = view.getNodeViews.asScala.map(_.getVisualProperty(NODE_X_LOCATION)).toList
      host.runLayout(host.services(classOf[CyLayoutAlgorithm]).asScala.find(_.toString == "Allegro Spring-Electric").get)
      assertTrue(host.taskManager.awaitIdle(60000))
      assertNotEquals(before, view.getNodeViews.asScala.map(_.getVisualProperty(NODE_X_LOCATION)).toList)

      // Stopping the bundle clears the OpenCL binaries that start cached.
      val bundle = host.context.getBundles.find(_.getSymbolicName == "com.dalvera.csplugins.allegrolayout").get
      val prepared = {
        val c = bundle.loadClass("com.dalvera.graph.layout.force.CLNodeEdgeForce$")
        val field = c.getDeclaredFields.find(_.getName.endsWith("implList")).get
        field.setAccessible(true)
        () => field.get(c.getField("MODULE$").get(null))
      }
      // The bundle has its own Scala library, so the map's size is read reflectively.
      def size = { val m = prepared(); m.getClass.getMethod("size").invoke(m).asInstanceOf[Int] }
      assertTrue(eventually(60000)(size > 0))
      bundle.stop()
      assertEquals(0, size)
    } finally host.stop()
  }
}
