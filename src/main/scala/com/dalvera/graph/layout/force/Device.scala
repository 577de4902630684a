/*
 * Lists the OpenCL devices once, when the object is first used, and creates a context for each.
 * When both Intel and AMD platforms report CPU devices, it drops the AMD ones and releases their
 * contexts. A "No Acceleration" entry is always appended last. Callers look devices up by name or
 * take the head or last entry.
 */
package com.dalvera.graph.layout.force

import com.dalvera.lwjgl.opencl._
import org.lwjgl.opencl.{CLContext, CLDevice}

sealed trait Device {
  def name: String

  def clDevice: Option[CLDevice]

  def clContext: Option[CLContext]

  def isGpuCL = clDevice.exists(_.isGPU)

  def isCpuCL = clDevice.exists(_.isCPU)

  def isCL = clDevice.isDefined

  def isNonCL = clDevice.isEmpty

  override def toString = name
}

object Device {
  private final case class DeviceImpl(name: String, clDevice: Option[CLDevice] = None, clContext: Option[CLContext] = None) extends Device

  val list: List[Device] = {
    // Every device gets its context here, even one that is filtered out below; that is why removed
    // devices need an explicit release.
    val ds = listAllCLDevices.map(dev => DeviceImpl(dev.name.trim, Some(dev), Some(dev.createContext())))

    val cpuDevices = ds.filter(_.isCpuCL)

    // When both Intel and AMD platforms expose CPU devices, drop the AMD ones
    val duplicatedCpuDevicesToRemove =
      if (cpuDevices.size > 1) {
        val intelDevices = cpuDevices.filter(_.clDevice.get.getPlatform.vendor.startsWith("Intel"))
        val amdDevices = cpuDevices.filter(_.clDevice.get.getPlatform.vendor.startsWith("Advanced Micro Devices"))
        if (intelDevices.size > 0 && amdDevices.size > 0) amdDevices else Nil
      } else
        Nil

    // Releases the dropped devices' contexts, since nothing else keeps a reference to them after
    // filtering.
    duplicatedCpuDevicesToRemove.foreach(_.clContext.get.release())

    // The fallback is appended after filtering, so it is always the last element, which nonCL
    // depends on.
    ds.filterNot(duplicatedCpuDevicesToRemove.contains) :+ DeviceImpl("No Acceleration")
  }

  val names = list.map(_.name)

  def asJavaList = {
    import collection.JavaConversions._
    list: java.util.List[Device]
  }

  def find(name: String) = list.find(_.name.equals(name))

  def nonCL: Device = list.last

  /**
   * This is whatever listAllCLDevices yields first. With no OpenCL devices the list holds only the
   * fallback, so this returns the same value as nonCL.
   */
  def mostPowerfulDevice: Device = list.head
}
