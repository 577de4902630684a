/*
 * Opens an "About" dialog from a Cytoscape menu entry and fills it with plugin, license and
 * runtime details. When the action fires, it builds an AboutDialog over the application's main
 * frame, centres it on that frame and shows it. The dialog's constructor first collects its info
 * rows, then loads the bundled about.html page, then sends activated hyperlinks to the browser
 * service, and finally packs the window so it is sized to that content.
 */
package com.dalvera.csplugins.allegrolayout.internal

import java.awt.Frame
import java.awt.event.ActionEvent
import java.text.SimpleDateFormat
import javax.swing.{Action, ImageIcon}
import javax.swing.event.HyperlinkEvent

import com.dalvera.csplugins.allegrolayout.internal.Swing.Implicits._
import com.dalvera.lwjgl.opencl.{listAllCLDevices, toCLDeviceEx}
import com.dalvera.license.l4j.toLicenseTextWrapper
import org.cytoscape.application.swing.{AbstractCyAction, CySwingApplication}
import org.cytoscape.util.swing.OpenBrowser
import org.osgi.framework.Version

final class AboutAction(menu: String,
                        name: String,
                        swingApp: CySwingApplication,
                        openBrowser: OpenBrowser,
                        version: Version,
                        icon: Option[ImageIcon] = None) extends AbstractCyAction(name) {

  setPreferredMenu(menu)
  // The icon is set only when one is supplied; with None the action keeps no small icon.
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

  updateProductInfoList()
  htmlEditorPane.setPage(getClass.getResource("about.html"))
  // Only ACTIVATED events open the browser, so hovering over a link or leaving it does nothing.
  htmlEditorPane onHyperlink { e =>
    if (e.getEventType == HyperlinkEvent.EventType.ACTIVATED) openBrowser.openURL(e.getURL.toString)
  }

  // pack comes last so the window size takes in the rows and page set above.
  pack()

  private def updateProductInfoList() {
    // For example, version 1.2.3 with qualifier "beta" gives "1.2.3-beta", and an empty qualifier
    // gives "1.2.3".
    val pluginVersion = s"${version.getMajor}.${version.getMinor}.${version.getMicro}" + (
      if (version.getQualifier.nonEmpty) "-" + version.getQualifier else ""
      )
    // This needs both an activated product and a present license; otherwise the "Licensed to" row
    // is left out.
    val licensedTo: Option[String] =
      if (LicenseManager.isProductActivated) {
        LicenseManager.license().map(l => {
          s"${l.getLicenseText.registeredTo}, ${l.getLicenseText.email}"
        })
      } else {
        None
      }
    val licenseInfo =
      if (LicenseManager.isActivated()) {
        // Research-only holds only when the "research" feature exists and parses to the integer 1.
        val isResearchOnly = LicenseManager.license().exists(l => {
          val f = l.getLicenseText.getCustomUnsignedFeature("research")
          f != null && f.toInt == 1
        })
        val df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z")
        val expireDate = LicenseManager.license().map(_.getLicenseText.expireDate()).map(d => s", expired date: ${df.format(d)}").getOrElse("")

        // Parts are joined as edition, trial edition, research tag and expiry, in that order;
        // without activation the text is just "Community".
        LicenseManager.edition() +
          (if (LicenseManager.isTrialActivated) s" ${LicenseManager.trialEdition}" else "") +
          (if (isResearchOnly) " (Research only) " else "") +
          expireDate
      }
      else "Community"

    val openCLInfo =
      if (LicenseManager.isActivated()) {
        "Supported"
      } else {
        "not supported, professional license required"
      }

    val devices = listAllCLDevices
    val availableDevices =
      if (devices.nonEmpty) {
        listAllCLDevices.map(toCLDeviceEx(_).name).map("[" + _ + "]").mkString(", ")
      } else {
        "No available devices"
      }

    val javaInfo = s"${System.getProperty("java.version")}; ${System.getProperty("java.vm.name")} ${System.getProperty("java.vm.version")}"
    val systemInfo = s"${System.getProperty("os.name")} ${System.getProperty("os.version")} running on ${System.getProperty("os.arch")}"

    // The Option values add a row only when they are Some, so the number of rows depends on the
    // license state.
    val info: Array[String] =
      Array(s"<html><b>Version:</b> $pluginVersion",
        s"<html><b>License:</b> $licenseInfo</html>") ++
        licensedTo.map(s => s"<html><b>Licensed to:</b> $s</html>") ++
        (if (LicenseManager.isProductActivated) Some(s"<html><b>License Key:</b> ${LicenseManager.productLicenseKey.get}</html>") else None) ++
        Some(s"<html><b>OpenCL Acceleration:</b> $openCLInfo</html>") ++
        Some(s"<html><b>OpenCL Devices:</b> $availableDevices</html>") ++
        Some(s"<html><b>Java:</b> $javaInfo</html>") ++
        Some(s"<html><b>System:</b> $systemInfo</html>")

    setProductInfoArray(info)
  }
}
