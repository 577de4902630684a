/*
 * Wraps an LWJGL OpenCL platform with readable accessors. It gives the platform's name, vendor and
 * version from info queries, device lists by type, a one-line summary and context creation over
 * chosen devices.
 */
package com.dalvera.lwjgl.opencl

import org.lwjgl.opencl.CL10._
import org.lwjgl.opencl._

import scala.collection.JavaConversions._

class CLPlatformEx(platform: CLPlatform) {
  def name = platform.getInfoString(CL_PLATFORM_NAME)
  def vendor = platform.getInfoString(CL_PLATFORM_VENDOR)
  def version = platform.getInfoString(CL_PLATFORM_VERSION)

  def allDevices: List[CLDevice] =
    // A null from getDevices becomes Nil, so callers get a list rather than null.
    platform.getDevices(CL_DEVICE_TYPE_ALL) match {
      case null => Nil
      case devices => devices.toList
    }

  def cpuDevices: List[CLDevice] =
    platform.getDevices(CL_DEVICE_TYPE_CPU) match {
      case null => Nil
      case devices => devices.toList
    }

  def gpuDevices: List[CLDevice] =
    platform.getDevices(CL_DEVICE_TYPE_GPU) match {
      case null => Nil
      // Unlike the other two lists, the GPU list also drops null entries.
      case devices => devices.toList.filter(_ != null)
    }

  def summary = s"$name, $version, Vendor: $vendor, Device(s): [${allDevices map (_.name) mkString(", ")}]"

  def createContext(devices: List[CLDevice]): CLContext = com.dalvera.lwjgl.opencl.createContext(platform, devices)
}
