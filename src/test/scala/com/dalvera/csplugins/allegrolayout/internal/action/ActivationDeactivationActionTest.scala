/*
 * Drives the activate-licence action with a task manager that runs each task on the calling thread
 * and records its status messages. The test types a well-formed key into the licence key dialog
 * and clicks Activate. It then checks that the failure text reaches both the task status and the
 * dialog's label, and that the action is still named for activation.
 */
package com.dalvera.csplugins.allegrolayout.internal.action

import java.awt.{Component, Container}
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing._

import com.dalvera.TestSupport.{eventually, onEdt, showingDialogs}
import com.dalvera.license.l4j.LicenseKeyDialog
import org.cytoscape.application.swing.CySwingApplication
import org.cytoscape.work.{TaskIterator, TaskMonitor}
import org.cytoscape.work.swing.DialogTaskManager
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class ActivationDeactivationActionTest {
  private def all(c: Component): Seq[Component] = c +: (c match { case k: Container => k.getComponents.toSeq.flatMap(all); case _ => Nil })

  @Test def activateLicenseTriesAWellFormedKeyAndShowsTheFailure(): Unit = {
    val statuses = new ConcurrentLinkedQueue[String]
    // execute runs the whole iterator before returning, so the status is recorded by the time the
    // click has been handled.
    val taskManager = new DialogTaskManager {
      def execute(it: TaskIterator): Unit = while (it.hasNext) it.next.run(new TaskMonitor {
        def setTitle(t: String): Unit = ()
        def setProgress(p: Double): Unit = ()
        def setStatusMessage(m: String): Unit = statuses.add(m)
      })
    }
    val action = new ActivationDeactivationAction("Apps.AllegroLayout", "Activate License...", "Deactivate License",
      new CySwingApplication { def getJFrame: JFrame = null }, taskManager)
    assertEquals("Activate License...", action.getName)

    // invokeLater rather than onEdt, so the test thread goes on while the dialog opened by
    // actionPerformed is showing.
    SwingUtilities.invokeLater(new Runnable { def run(): Unit = action.actionPerformed(null) })
    // Polls for up to 5000 ms for the dialog to appear.
    assertTrue(eventually(5000)(showingDialogs.exists(_.isInstanceOf[LicenseKeyDialog])))
    val dlg = showingDialogs.collectFirst { case d: LicenseKeyDialog => d }.get
    val parts = all(dlg)
    val activate = parts.collectFirst { case b: JButton if b.getText == "Activate" => b }.get
    // The first JLabel in walk order is the one expected to carry the failure text.
    val label = parts.collectFirst { case l: JLabel => l }.get
    try {
      onEdt(parts.collectFirst { case f: JTextField => f }.get.setText("ABCDE-12345-FGHIJ-67890-KLMNO"))
      onEdt(activate.doClick())
      // An empty onEdt flushes events queued by the click before the checks read the results.
      onEdt(())
      val failure = "The activation failed: License invalid."
      assertEquals(List(failure), statuses.asScala.toList)
      assertEquals(failure, label.getText)
      // The activation failed, so the menu text does not switch to the deactivation name.
      assertEquals("Activate License...", action.getName)
    } finally onEdt(dlg.dispose())
  }
}
