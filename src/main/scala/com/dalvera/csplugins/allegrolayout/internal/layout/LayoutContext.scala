/*
 * Builds the layout settings, offering each OpenCL device found plus a no-acceleration choice. It
 * checks the settings before a run, and without an activated licence it forces the no-acceleration
 * entry.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout

import com.dalvera.csplugins.allegrolayout.internal.LicenseManager
import com.dalvera.lwjgl.opencl.toCLDeviceEx
import org.cytoscape.work.TunableValidator
import org.cytoscape.work.util.ListSingleSelection
import org.lwjgl.opencl.CLDevice

/**
 * `toString` returns `name`, so the selection list shows the name. Both `is*CL` checks are false
 * when `clDevice` is `None`.
 */
case class Device(name: String, clDevice: Option[CLDevice] = None) {
  import com.dalvera.lwjgl.opencl.toCLDeviceEx
  override def toString = name
  def isGpuCL = clDevice.exists(_.isGPU)
  def isCpuCL = clDevice.exists(_.isCPU)
  def noCL = clDevice.isEmpty
}

final class LayoutContext(_maxIterations: Int) extends DefaultContext(_maxIterations) with TunableValidator {
  import com.dalvera.lwjgl.opencl._

  /**
   * This list always holds exactly one entry with no `CLDevice`: "Not Available" when no OpenCL
   * device is found, or "No Acceleration" at the end otherwise. That entry is why
   * `find(_.noCL).get` never fails.
   */
  val devices = {
    val ds = listAllCLDevices.map { dev ⇒ Device(getDeviceName(dev), Some(dev)) }
    if(ds == Nil) List(Device("Not Available")) else ds :+ Device("No Acceleration")
  }

  deviceSelection = new ListSingleSelection(devices:_*)

  if(!LicenseManager.isActivated) deviceSelection.setSelectedValue(devices.find(_.noCL).get)

  override def getValidationState(errMsg: Appendable) = {
    import TunableValidator._
    // The checks run in order and only the first failure is reported. A rejected OpenCL choice
    // also resets the selection, so the next validation passes that check. Because the test is `<
    // 100`, 99 is rejected and 100 is accepted, and a `scale` of 0 is rejected.
    val state = if(!LicenseManager.isActivated && isCL) {
      deviceSelection.setSelectedValue(devices.find(_.noCL).get)
      errMsg append "OpenCL acceleration is not supported for Community Edition.\n"
      errMsg append "Please select 'No Acceleration' for Device in 'OpenCL Settings'.\n"
      errMsg append "To purchase the profession license, please visit us at http://vendor.example/product/."
      ValidationState.INVALID
    } else if (maxIterations < 100) {
      errMsg.append("The maximum iterations should be greater than 100.")
      ValidationState.INVALID;
    } else if (scale <= 0) {
      errMsg.append("The scale coefficient should be a positive number.")
      ValidationState.INVALID;
    } else {
      ValidationState.OK;
    }

    state;
  }

  def isCL = !getSelectedDevice.noCL

  /**
   * The cast holds because every selection value is a `Device` from `devices`.
   */
  def getSelectedDevice = deviceSelection.getSelectedValue.asInstanceOf[Device]

  def getDeviceName(device: CLDevice) = s"${device.name}"
}
