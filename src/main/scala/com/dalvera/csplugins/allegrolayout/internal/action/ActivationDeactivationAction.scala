/*
 * One menu action toggles the product license: when the product is activated a click deactivates
 * it, otherwise it opens a key dialog to activate it. Both paths run the license call inside a
 * monitored task and post the outcome back through Swing.onEDT, either to the dialog or to a
 * message box. The menu name is chosen from the license state at construction and chosen again on
 * every license event.
 */
package com.dalvera.csplugins.allegrolayout.internal.action

import java.awt.event.ActionEvent
import javax.swing.{ImageIcon, JOptionPane}

import com.dalvera.csplugins.allegrolayout.internal._
import com.dalvera.csplugins.allegrolayout.internal.resources.iconAllegroLayout
import com.dalvera.csplugins.allegrolayout.internal.Cytoscape.Implicits._
import com.dalvera.license.l4j.{DualLicenseManager, LicenseEventListener, LicenseKeyDialog}
import org.cytoscape.application.swing.{AbstractCyAction, CySwingApplication}
import org.cytoscape.work.swing.DialogTaskManager
import LicenseManager._
import scala.util._

final class ActivationDeactivationAction(menu: String, nameForActivation: String, nameForDeactivation: String, swingApp: CySwingApplication, taskManager: DialogTaskManager, icon: Option[ImageIcon] = None) extends AbstractCyAction("") {
  private def updateTitle() = setName(if(LicenseManager.isProductActivated) nameForDeactivation else nameForActivation)

  /**
   * The license state is read at click time, so the same menu item performs whichever operation
   * matches the current state.
   */
  override def actionPerformed(e: ActionEvent) = if(isProductActivated) doDeactivation() else doActivation()

  private def doActivation() = {
    val dlg = new LicenseKeyDialog(swingApp.getJFrame, productLicenseKey) {
      // Runs when the dialog reports an entered key; the key is activated in a monitored task
      // rather than in the dialog itself.
      override def activatedLicenseKey(productKey: String): Unit = taskManager.executeTaskWithMonitor { monitor =>
        monitor.setTitle("Activating the AllegroLayout license...")
        val res = activateProductLicenseKey(productKey)

        val msg: String = res match {
          case Success(_) => "The activation has been successfully done."
          case Failure(e) => s"The activation failed: ${e.getMessage}"
        }

        monitor.setStatusMessage(msg)

        // The dialog is told the outcome on the event thread, so a failed activation shows its
        // exception message there.
        Swing.onEDT(setActivationResult(res.isSuccess, msg))
      }
    }

    dlg.setTitle("AllegroLayout Activation")
    dlg.setIconImage(iconAllegroLayout.getImage())
    dlg.showDialog()
  }

  private def doDeactivation(): Unit = taskManager.executeTaskWithMonitor { monitor =>
    monitor.setTitle("Deactivating the AllegroLayout license...")
    val res = deactivateProductLicense
    val msg: String = res match {
      case Success(_) =>
        // The trial license is loaded only after a successful deactivation; a failure just reports
        // its message.
        loadTrialLicense()
        "The deactivation has been successfully done."
      case Failure(e) => s"The deactivation failed: ${e.getMessage}"
    }

    monitor.setStatusMessage(msg)

    Swing.onEDT {
      val msgType = if(res.isFailure) JOptionPane.ERROR_MESSAGE else JOptionPane.INFORMATION_MESSAGE
      JOptionPane.showMessageDialog(swingApp.getJFrame, msg, "AllegroLayout", msgType)
    }
  }

  setPreferredMenu(menu)

  // With None, no icon is set.
  icon.map((i) => putValue(javax.swing.Action.SMALL_ICON, i))
  updateTitle()

  // Keep the menu title in sync with the license state
  LicenseManager.addLicenseEventListener(new LicenseEventListener {
    override def licenseUpdated(source: DualLicenseManager): Unit = {
      Swing.onEDT(updateTitle())
    }
  })
}
