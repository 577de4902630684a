/*
 * Adds an About entry to the Cytoscape menu; each time it is triggered it builds a new
 * AboutDialog, centres it on the main application frame and shows it. The dialog's constructor
 * does all of its work in order: it assembles HTML-formatted info lines from the bundle version,
 * the license state in LicenseManager, the OpenCL device list and JVM/OS system properties, then
 * loads about.html, routes link clicks to the system browser, and finally packs the window so its
 * size fits the filled-in content.
 */
package com.dalvera.csplugins.allegrolayout.internal.action

import java.awt.event.ActionEvent
import java.awt.Frame
import javax.swing.{Action, ImageIcon}
import javax.swing.event.HyperlinkEvent

import com.dalvera.lwjgl.opencl._
import com.dalvera.csplugins.allegrolayout.internal.layout.blocking._
import com.dalvera.csplugins.allegrolayout.internal.Swing.Implicits._
import com.dalvera.csplugins.allegrolayout.internal.{LicenseManager, resources}
import org.osgi.framework.Version
import org.cytoscape.application.swing.{AbstractCyAction, CySwingApplication}
import org.cytoscape.util.swing.OpenBrowser

final class AboutAction(menu: String, name: String,
                        swingApp: CySwingApplication,
                        openBrowser: OpenBrowser,
                        version: Version,
                        icon: Option[ImageIcon] = None)
  extends AbstractCyAction(name) {

  setPreferredMenu(menu)
  // The small icon is set only when one is supplied; with None the action keeps no icon.
  icon.map(putValue(Action.SMALL_ICON, _))

  override def actionPerformed(e: ActionEvent): Unit = {
    val frame = swingApp.getJFrame()
    val dlg = new AboutDialog(frame, openBrowser, version)
    dlg.setLocationRelativeTo(frame)
    dlg.setVisible(true)
  }

}

class AboutDialog(frame: Frame, openBrowser: OpenBrowser, version: Version) extends AbstractAboutDialog {
  setTitle(s"About AllegroLayout ${version.getMajor}.${version.getMinor}")
  setIconImage(resources.iconAllegroLayout.getImage)

  import java.text.SimpleDateFormat

  private def updateProductInfoList(): Unit = {

    // Builds major.minor.micro and appends the qualifier only when it is non-empty, e.g. 1.2.3
    // with qualifier "beta" gives "1.2.3-beta", and with an empty qualifier just "1.2.3".
    val pluginVersion = s"${version.getMajor}.${version.getMinor}.${version.getMicro}${if (version.getQualifier.nonEmpty) "-" + version.getQualifier else ""}"

    val licensedTo = if (LicenseManager.isProductActivated) {
      // Relies on registeredTo and email being defined whenever the product is activated.
      Some(s"${LicenseManager.registeredTo.get}, ${LicenseManager.email.get}")
    } else None

    // For an activated license, the text joins the edition, the trial edition if a trial is
    // active, a research-only marker when the "research" feature is 1, and the formatted expiry
    // date if there is one; otherwise it shows "Community".
    val licenseInfo = if (LicenseManager.isActivated) {
      val isResearchOnly = LicenseManager.unsignedFeature("research").exists(_.toInt == 1)
      val df: SimpleDateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss z")
      val expireDate: String = LicenseManager.expiredDay.fold("")(date => ", expired date: " + df.format(date))
      s"${LicenseManager.edition}${if(LicenseManager.isTrialActivated) s" ${LicenseManager.trialEdition}" else ""}${if(isResearchOnly) " (Research only) " else ""}$expireDate"
    } else "Community"

    val openCLInfo = if (!LicenseManager.isActivated) {
      "not supported, professional license required"
    } else "Supported"

    // Devices are listed only after the layout algorithm's OpenCL setup has completed; before
    // that, a fixed message replaces the list.
    val availableDevices = if (LayoutAlgorithm.isInitialized) {
      val devices = listAllCLDevices
      if (devices.nonEmpty) {
        listAllCLDevices
          .map(_.name.trim)
          .map(name => s"[$name]").mkString(", ")
      } else {
        "No available devices"
      }
    } else {
      "Can not query available devices because the OpenCL initialization was failed."
    }

    val javaInfo = s"${System.getProperty("java.version")}; ${System.getProperty("java.vm.name")} ${System.getProperty("java.vm.version")}"
    val systemInfo = s"${System.getProperty("os.name")} ${System.getProperty("os.version")} running on ${System.getProperty("os.arch")}"

    // The line order is fixed: version and license first, then the optional licensee and key
    // lines, then the OpenCL, Java and system lines.
    var list = Seq(
      s"<html><b>Version:</b> $pluginVersion",
      s"<html><b>License:</b> $licenseInfo</html>"
    )

    if (licensedTo.isDefined) list = list :+ s"<html><b>Licensed to:</b> ${licensedTo.get}</html>"

    if (LicenseManager.isProductActivated) {
      list = list :+ s"<html><b>License Key:</b> ${LicenseManager.productLicenseKey.get}</html>"
    }

    list = list ++ Seq(
      s"<html><b>OpenCL Acceleration:</b> $openCLInfo</html>",
      s"<html><b>OpenCL Devices:</b> $availableDevices</html>",
      s"<html><b>Java:</b> $javaInfo</html>",
      s"<html><b>System:</b> $systemInfo</html>"
    )

    setProductInfoArray(list.toArray)
  }

  updateProductInfoList()
  // The page is looked up next to this class's package, so about.html must be packaged beside it.
  htmlEditorPane.setPage(getClass.getResource("about.html"))
  // Open activated links in the system browser
  htmlEditorPane.onHyperlink(e => {
    // Only ACTIVATED events open the browser, so hovering over a link (ENTERED/EXITED) does
    // nothing.
    if (e.getEventType == HyperlinkEvent.EventType.ACTIVATED) {
       openBrowser.openURL(e.getURL.toString)
    }
  })

  // Pack runs last so the window is sized to the info lines and page loaded above.
  pack()
}
