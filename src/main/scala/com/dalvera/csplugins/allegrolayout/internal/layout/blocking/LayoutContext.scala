/*
 * Holds the layout settings inherited from DefaultContext and checks them before a layout runs.
 * Without an activated license, the device is forced to the non-OpenCL device both when a context
 * is built and during validation. getValidationState checks every rule rather than stopping at the
 * first failure, appending each message to the same errMsg, and returns INVALID if any check
 * fails. The remaining methods read and set the device, component-processing and gravity-type
 * selections.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import com.dalvera.csplugins.allegrolayout.internal.LicenseManager
import com.dalvera.csplugins.allegrolayout.internal.layout.{ComponentProcessing, GravityType}
import com.dalvera.graph.layout.force.Device
import org.cytoscape.work.TunableValidator

object LayoutContext {
  val default = new LayoutContext
}

final class LayoutContext extends DefaultContext with TunableValidator {
  import LicenseManager.isActivated

  // This runs on each construction, so LayoutContext.default starts on the non-OpenCL device when
  // unlicensed.
  if (!isActivated) deviceSelection.setSelectedValue(Device.nonCL)

  override def getValidationState(errMsg: Appendable): TunableValidator.ValidationState = {
    var state = TunableValidator.ValidationState.OK

    // Validation also changes the context here: it resets the device to non-OpenCL and still
    // reports INVALID.
    if (!isActivated && isCL) {
      deviceSelection.setSelectedValue(Device.nonCL)

      errMsg append s"OpenCL acceleration is not supported for Community Edition.\n"
      errMsg append s"Please select 'No Acceleration' for Device in 'OpenCL Settings'.\n"
      errMsg append s"To purchase the profession license, please visit us at http://vendor.example/layout/."
      state = TunableValidator.ValidationState.INVALID
    }

    // Scale must be above zero, gravity may be zero, and maxIterations must be at least 1. For
    // example, scale 0 with gravity 0 fails only the scale check.
    if (scale <= 0) {
      errMsg append "The scale coefficient should be a positive number."
      state = TunableValidator.ValidationState.INVALID
    }

    if (gravity < 0) {
      errMsg append "The gravity should be zero or a positive number."
      state = TunableValidator.ValidationState.INVALID
    }

    if (maxIterations < 1) {
      errMsg append "The maximum iterations should be a positive number."
      state = TunableValidator.ValidationState.INVALID
    }

    // The nested edge-weight context appends to the same errMsg. Its result can only turn state
    // into INVALID and never back to OK.
    if (
      edgeWeightContext.getValidationState(errMsg) == TunableValidator.ValidationState.INVALID
    ) state = TunableValidator.ValidationState.INVALID

    state
  }

  def isCL = getSelectedDevice.isCL

  def getSelectedDevice: Device =
    deviceSelection.getSelectedValue.asInstanceOf[Device]

  def setSelectedDeviceAsString(name: String): Unit = {
    // An unknown name gives no Device, so the current selection stays unchanged and nothing fails.
    val option = Device find name
    option foreach (deviceSelection setSelectedValue)
  }

  def setSelectedDevice(device: Device): Unit =
    deviceSelection setSelectedValue device

  def getSelectedComponentProcessing: ComponentProcessing =
    componentProcessingSelection.getSelectedValue

  def setSelectedComponentProcessing(option: ComponentProcessing): Unit =
    componentProcessingSelection setSelectedValue option

  def getSelectedGravityType: GravityType = gravityTypeSelection.getSelectedValue
  def setSelectedGravityType(value: GravityType): Unit = gravityTypeSelection setSelectedValue value
}
