/*
 * Toggles the product license from one menu action: when LicenseManager reports an activated
 * product it deactivates, otherwise it opens a license key dialog and activates the entered key.
 * Both paths run the license call as a monitored task, write the outcome to the monitor, then post
 * the result display and a title refresh to the Swing event thread, so the menu name tracks the
 * state left by the last attempt.
 */
package com.dalvera.csplugins.allegrolayout.internal

import java.awt.event.ActionEvent

import com.dalvera.csplugins.allegrolayout.internal.Cytoscape.Implicits.TaskManagerWrapper
import javax.swing.{Action, ImageIcon, JOptionPane}
import org.cytoscape.application.swing.{AbstractCyAction, CySwingApplication}
import org.cytoscape.work.swing.DialogTaskManager
import com.dalvera.license.l4j._

import scala.util.{Failure, Success}

final class ActivationDeactivationAction(
  menu: String,
  nameForActivation: String,
  nameForDeactivation: String,
  swingApp: CySwingApplication,
  taskManager: DialogTaskManager,
  icon: Option[ImageIcon] = None
) extends AbstractCyAction("") {

  // The constructor passes an empty name to AbstractCyAction, and updateTitle below supplies the
  // real one from the current license state.
  setPreferredMenu(menu)
  icon.map(i => putValue(Action.SMALL_ICON, i))
  updateTitle()

  override def actionPerformed(e: ActionEvent): Unit = {
    if (LicenseManager.isProductActivated) {
      doDeactivation()
    }
    else {
      doActivation()
    }
  }

  private def updateTitle(): Unit = setName {
    if (LicenseManager.isProductActivated)
      nameForDeactivation
    else
      nameForActivation
  }

  private def doActivation(): Unit = {
    // The dialog is prefilled with the stored product key, and activation starts only when the
    // dialog calls activatedLicenseKey.
    new LicenseKeyDialog(swingApp.getJFrame, LicenseManager.productLicenseKey) {
      override def activatedLicenseKey(productKey: String): Unit = {
        taskManager.executeTaskWithMonitor { monitor =>
          monitor.setTitle("Activating the AllegroLayout license...")
          val res = LicenseManager.activateProductLicenseKey(productKey)
          val msg = res match {
            case Success(_) =>
              "The activation has been successfully done."
            case Failure(exception) =>
              s"The activation failed: ${exception.getMessage}"
          }
          monitor.setStatusMessage(msg)
          // The dialog result and title change go through Swing.onEDT, not the task body.
          Swing.onEDT {
            setActivationResult(res.isSuccess, msg)
            updateTitle()
          }
        }
      }
    }.showDialog()
  }

  private def doDeactivation(): Unit = {
    taskManager.executeTaskWithMonitor { monitor =>
      monitor.setTitle("Deactivating the AllegroLayout license...")
      val res = LicenseManager.deactivateProductLicense()
      val msg = res match {
        case Success(_) =>
          // Only a successful deactivation loads the trial license, before the message is built.
          LicenseManager.loadTrialLicense()
          "The deactivation has been successfully done."
        case Failure(exception) =>
          s"The deactivation failed: ${exception.getMessage}"
      }
      monitor.setStatusMessage(msg)
      Swing.onEDT {
        // A failed deactivation uses the error icon, and success uses the information icon.
        val msgType = if (res.isFailure) JOptionPane.ERROR_MESSAGE else JOptionPane.INFORMATION_MESSAGE
        JOptionPane.showMessageDialog(swingApp.getJFrame, msg, "AllegroLayout", msgType)
        updateTitle()
      }
    }
  }

}
