/*
 * Starts the plugin inside Cytoscape's OSGi container. The companion object checks that the
 * framework boot-delegation property lists the sun.* and com.sun.* packages. When it does not, the
 * object appends them to the Karaf custom.properties file, or opens a help dialog if writing
 * fails, and asks for a restart. The start method goes further only when that check passes: it
 * initializes the layout algorithms and adds a listener that clears them when this bundle stops.
 * It then loads a license on a background future and registers menus, layouts, the control panel
 * and the interactive-layout listeners on the Swing event thread.
 */
package com.dalvera.csplugins.allegrolayout.internal

import java.awt.Frame
import java.io.{File, FileInputStream, FileOutputStream}
import java.{util => ju}

import com.dalvera.csplugins.allegrolayout.internal.Swing.onEDT
import com.dalvera.csplugins.allegrolayout.internal.action.{AboutAction, ActivationDeactivationAction}
import com.dalvera.csplugins.allegrolayout.internal.layout.blocking.LayoutAlgorithm
import com.dalvera.csplugins.allegrolayout.internal.layout.interactive.DynForceLayoutTaskManager
import com.dalvera.csplugins.allegrolayout.internal.panel.ControlPanel
import com.dalvera.csplugins.allegrolayout.internal.resources._
import com.dalvera.license.l4j.toLicenseTextWrapper
import org.cytoscape.application.CyApplicationManager
import org.cytoscape.application.events.SetCurrentNetworkViewListener
import org.cytoscape.application.swing.{AbstractCyAction, CySwingApplication, CytoPanelComponent}
import org.cytoscape.service.util.AbstractCyActivator
import org.cytoscape.util.swing.OpenBrowser
import org.cytoscape.view.layout.CyLayoutAlgorithm
import org.cytoscape.view.model.events._
import org.cytoscape.view.vizmap.VisualMappingManager
import org.cytoscape.view.vizmap.events.{VisualStyleChangedListener, VisualStyleSetListener}
import org.cytoscape.work.swing.DialogTaskManager
import org.cytoscape.work.undo.UndoSupport
import org.osgi.framework.{BundleContext, BundleEvent, SynchronousBundleListener}
import org.slf4j.{Logger, LoggerFactory}

import javax.swing.JOptionPane
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Success, Try}

object Activator {
  private val logger: Logger = LoggerFactory.getLogger(classOf[Activator])

  /**
   * The dialog appears only when a license is activated and the remaining days are at or below the
   * limit. With days = 3, a remainder of 3 or 0 shows it and 4 does not.
   */
  def showWarningIfExpiredIn(frame: Frame, days: Int): Unit = {
    if (LicenseManager.isActivated) {
      val daysRemained = LicenseManager.expiredDaysRemaining
      if (daysRemained <= days) {
        val msg = s"<html><p>AllegroLayout ${LicenseManager.activatedEdition.get} edition license will be expired in ${daysRemained} day(s).</p>" +
          s"<p> and then switched into the Community edition.</p></html>"
        JOptionPane.showMessageDialog(frame, msg, "AllegroLayout", JOptionPane.INFORMATION_MESSAGE)
      }
    }
  }

  /**
   * Returns true only when no required package is missing. Once anything is missing, the result is
   * false whether or not the file update succeeded, so the caller skips the rest of startup. Both
   * outcomes post their dialog through onEDT rather than showing it on the calling thread.
   */
  def ensureBootDelegation(context: BundleContext, swingApp: CySwingApplication, openBrowser: OpenBrowser): Boolean = {
    val missingPackages = findMissingBootDelegation(context, requiredPackagesInBootDelegation)
    if (missingPackages.isEmpty) true
    else {
      Try(addBootDelegation(context, missingPackages)) match {
        case Success(_) =>
          onEDT {
            JOptionPane.showMessageDialog(null,
              s"<html><p>added the missing property(<b>${missingPackages.mkString(", ")}</b>) in '<b>$keyBootDelegation</b>' config</p>" +
                s"<p> in '${customPropPathname(context)}'.</p><p></p><p><b>Please restart Cytoscape to apply the change.</b></p>" +
                s"<p>AllegroLayout will start properly after the restart.</p></html>", "AllegroLayout", JOptionPane.INFORMATION_MESSAGE)
          }

        case Failure(_) =>
          onEDT {
            val dlg = new BootDelegationHelpDialog(context, missingPackages, customPropPathname(context))
            dlg.setLocationRelativeTo(swingApp.getJFrame)
            dlg.setVisible(true)
          }
      }

      false
    }
  }

  def bootDelegationProperty(context: BundleContext): String =
    context.getProperty(keyBootDelegation)

  /**
   * Each package is tested by substring containment against the raw comma-separated value, not
   * against entries split out of it.
   */
  def findMissingBootDelegation(context: BundleContext, packages: Seq[String]): Seq[String] = {
    // An unset property delegates nothing, so every package is missing.
    val bootDelegation = Option(bootDelegationProperty(context)).getOrElse("")
    packages.filterNot(bootDelegation.contains)
  }

  /**
   * The packages are filtered again against the value stored in the file, which may differ from
   * the live framework property. A missing or unreadable file throws here, and
   * ensureBootDelegation's Try turns that into the help dialog. The file is rewritten in full
   * (append flag false) through Properties.store, so only key/value pairs survive.
   */
  def addBootDelegation(context: BundleContext, packages: Seq[String]): Unit = {
    val customProps: ju.Properties = new ju.Properties()
    val in = new FileInputStream(customPropPathname(context))
    try customProps.load(in) finally in.close()
    val orgProp = customProps.getProperty(keyBootDelegation, "")
    val missing = packages.filterNot(orgProp contains _)
    // For example, an existing value "a,b" with missing List("sun.*") becomes "a,b,sun.*", and no
    // value becomes "sun.*".
    val newProp = (orgProp +: missing).filter(_.nonEmpty).mkString(",")
    customProps.setProperty(keyBootDelegation, newProp)
    val out = new FileOutputStream(customPropPathname(context), false)
    try customProps.store(out, null) finally out.close()
  }

  def requiredPackagesInBootDelegation: List[String] =
    List[String]("sun.*", "com.sun.*")

  def keyBootDelegation: String = "org.osgi.framework.bootdelegation"

  /**
   * The path is resolved from the framework's karaf.base property and points to
   * etc/custom.properties under it, using the platform separator.
   */
  def customPropPathname(context: BundleContext): String = {
    val sep = File.separator
    context.getProperty("karaf.base") + s"${sep}etc${sep}custom.properties"
  }
}

class Activator extends AbstractCyActivator {

  import Activator._

  /**
   * The services are fetched once and captured by the local helper methods below. These helpers,
   * including those that later run inside the background future and on the event thread, all
   * register their services against this same context.
   */
  override def start(context: BundleContext): Unit = {
    val openBrowser = getService(context, classOf[OpenBrowser])
    val dlgTaskManager = getService(context, classOf[DialogTaskManager])
    val swingApp = getService(context, classOf[CySwingApplication])
    val bundleId = context.getBundle.getBundleId

    // The URL comes in a second parameter list, so a menu entry is declared first and its target
    // supplied after it. Each click opens the URL through OpenBrowser.
    def registerMenuUrl(menu: String, name: String, icon: Option[javax.swing.ImageIcon])(url: String): Unit =
      registerMenuAction(menu, name, icon)(_ => openBrowser.openURL(url))

    def registerMenuAction(menu: String, name: String, icon: Option[javax.swing.ImageIcon])(action: AbstractCyAction => Unit): Unit =
      registerService(context, Cytoscape.cyAction(menu, name, icon)(action), classOf[org.cytoscape.application.swing.CyAction], new java.util.Properties())

    // This implicit conversion lets a bare ImageIcon such as iconSupport or iconCart be passed
    // where an Option[ImageIcon] is expected.
    implicit def iconToOption(icon: javax.swing.ImageIcon): Some[javax.swing.ImageIcon] = Some(icon)

    def registerAppsMenu(): Unit = {

      // Help Menu
      //
      val menu = "Apps.AllegroLayout"
      val home = "http://vendor.example"

      registerMenuUrl(menu + ".Help", "OpenCL Acceleration", None)(s"$home/allegrolayout2/opencl-acceleration/")
      registerMenuUrl(menu + ".Help", "Layout Algorithms", None)(s"$home/allegrolayout2/force-based-layouts/")

      registerService(
        context,
        new AboutAction(menu, "About...", swingApp, openBrowser, context.getBundle.getVersion, icon = iconAbout),
        classOf[org.cytoscape.application.swing.CyAction],
        new java.util.Properties()
      )

      registerMenuUrl(menu, "Support Forums", iconSupport)(s"$home/support/forums/allegrolayout-forum/")
      registerMenuUrl(menu, "Online Store", iconCart)(s"$home/purchase/")

      registerService(
        context,
        new ActivationDeactivationAction(menu, "Activate License...", "Deactivate License", swingApp, dlgTaskManager),
        classOf[org.cytoscape.application.swing.CyAction],
        new java.util.Properties()
      )
    }

    // Sets "preferredTaskManager" to "menu" and uses the algorithm's toString as the title. The
    // separator flags are written only when true, so an absent key means no separator.
    def register(algorithm: CyLayoutAlgorithm, menuGravity: String, separatorBefore: Boolean = false, separatorAfter: Boolean = false): Unit = {
      val prop = new java.util.Properties
      prop.setProperty("preferredTaskManager", "menu")
      prop.setProperty("title", algorithm.toString)
      prop.setProperty("menuGravity", menuGravity)
      if (separatorBefore) prop.setProperty("insertSeparatorBefore", "true")
      if (separatorAfter) prop.setProperty("insertSeparatorAfter", "true")
      registerService(context, algorithm, classOf[CyLayoutAlgorithm], prop)
    }

    def registerLayoutAlgorithms(): Unit = {
      val undo = getService(context, classOf[UndoSupport])
      val algorithms = List(
        LayoutAlgorithm.springElectric(edgeRepulsion = false, undo), LayoutAlgorithm.fruchtermanReingold(edgeRepulsion = false, undo),
        LayoutAlgorithm.strongClustering(edgeRepulsion = false, undo), LayoutAlgorithm.weakClustering(edgeRepulsion = false, undo),
        LayoutAlgorithm.springElectric(edgeRepulsion = true, undo), LayoutAlgorithm.fruchtermanReingold(edgeRepulsion = true, undo),
        LayoutAlgorithm.strongClustering(edgeRepulsion = true, undo), LayoutAlgorithm.weakClustering(edgeRepulsion = true, undo))

      // The list puts the four variants without edge repulsion first, then the four with it. Index
      // 3 yields gravity "99.4" and a separator after it, and index 7 yields "99.8" with another,
      // so the menu shows two groups of four.
      for ((algorithm, i) <- algorithms.zipWithIndex)
        register(algorithm, menuGravity = s"99.${i + 1}", separatorAfter = i % 4 == 3)

      // The panel gets the same algorithm instances that were just registered as menu entries. The
      // one panel object is registered under three interfaces so it serves as a CytoPanel
      // component and also receives current-view and view-destroyed events.
      val panel = new ControlPanel(getService(context, classOf[CyApplicationManager]), dlgTaskManager, algorithms, Option(undo))
      registerService(context, panel, classOf[CytoPanelComponent], new java.util.Properties())
      registerService(context, panel, classOf[SetCurrentNetworkViewListener], new java.util.Properties())
      registerService(context, panel, classOf[NetworkViewDestroyedListener], new java.util.Properties())
    }

    def registerInteractiveLayout(): Unit = {
      // The shared DynForceLayoutTaskManager object is initialized with the VisualMappingManager
      // first. Only then is it registered for the six view and visual-style listener interfaces.
      DynForceLayoutTaskManager.initialize(getService(context, classOf[VisualMappingManager]))
      for (listener <- List(classOf[AboutToRemoveEdgeViewsListener], classOf[AboutToRemoveNodeViewsListener],
        classOf[AddedEdgeViewsListener], classOf[AddedNodeViewsListener], classOf[VisualStyleChangedListener], classOf[VisualStyleSetListener]))
        registerService(context, DynForceLayoutTaskManager, listener, new java.util.Properties())
    }

    // When the check returns false, nothing below runs. No layouts, menus or listeners are
    // registered until Cytoscape restarts with the updated property.
    try if (Activator.ensureBootDelegation(context, swingApp, openBrowser)) {
      // Without OpenCL the layouts run on the CPU, so a failed initialisation is logged, not thrown.
      LayoutAlgorithm.initialize().failed.foreach(t => logger.warn(t.getMessage))

      context.addBundleListener(new SynchronousBundleListener() {
        override def bundleChanged(event: BundleEvent): Unit = {
          // Check if we are being stopped
          if (event.getBundle.getBundleId == bundleId) event.getType match {
            case BundleEvent.STOPPING =>
              context.removeBundleListener(this)
              LayoutAlgorithm.clear()

            case _ =>
          }
        }
      })

      // The registrations on the event thread follow the license load attempt whether it succeeded
      // or failed. A failure is only logged, and the expiry warning uses a three-day threshold.
      Future {
        LicenseManager.loadAnyLicense() match {
          case Success(_) => showWarningIfExpiredIn(swingApp.getJFrame, 3)
          case Failure(t) => logger.warn(t.getMessage)
        }

        onEDT {
          registerAppsMenu()
          registerLayoutAlgorithms()
          registerInteractiveLayout()
        }
      }

      // prepare runs on the global execution context alongside the license future, and nothing
      // waits for its result.
      Future(LayoutAlgorithm.prepare())
    }
    catch {
      // Any throwable from the startup path above is logged and rethrown, so the OSGi framework
      // still sees start fail.
      case t: Throwable =>
        logger.error("AllegroLayout failed to start.", t)
        throw t
    }
  }
}
