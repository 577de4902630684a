/*
 * Wraps an LWJGL CLDevice so that device info queries read as typed properties, and creates a
 * context or command queues for that device. The type and queue-capability queries return bit
 * fields, so each flag is tested with a bitwise AND against an OpenCL constant. Queue creation
 * takes the context implicitly and hands the work to package-level helpers.
 */
package com.dalvera.lwjgl.opencl

import org.lwjgl.opencl.CL10._
import org.lwjgl.opencl._

class CLDeviceEx(val device: CLDevice) {
  def name = device.getInfoString(CL_DEVICE_NAME)
  def vendor = device.getInfoString(CL_DEVICE_VENDOR)
  def vendorId = device.getInfoInt(CL_DEVICE_VENDOR_ID)
  def openCLVersion = device.getInfoString(CL_DEVICE_VERSION)
  def driverVersion = device.getInfoString(CL_DRIVER_VERSION)
  def maxComputeUnits = device.getInfoInt(CL_DEVICE_MAX_COMPUTE_UNITS)
  def maxClockFrequency = device.getInfoInt(CL_DEVICE_MAX_CLOCK_FREQUENCY)
  def globalMemSize = device.getInfoLong(CL_DEVICE_GLOBAL_MEM_SIZE)
  /**
   * CL_DEVICE_TYPE is a bit field, so a device may report more than one type, and isCPU and isGPU
   * test their flags independently.
   */
  def isCPU = (device.getInfoLong(CL_DEVICE_TYPE) & CL_DEVICE_TYPE_CPU) != 0
  def isGPU = (device.getInfoLong(CL_DEVICE_TYPE) & CL_DEVICE_TYPE_GPU) != 0
  /**
   * Reads what the device can support, not the settings of any queue that already exists.
   */
  def outOfOrderQueueSupported =
    (device.getInfoLong(CL_DEVICE_QUEUE_PROPERTIES) & CL_QUEUE_OUT_OF_ORDER_EXEC_MODE_ENABLE) != 0
  def isHostUnifiedMemory = device.getInfoBoolean(CL11.CL_DEVICE_HOST_UNIFIED_MEMORY)
  def maxWorkGroupSize = device.getInfoSize(CL_DEVICE_MAX_WORK_GROUP_SIZE)
  /**
   * Holds one entry per dimension, and maxWorkItemDimensions gives the number of entries.
   */
  def maxWorkItemSizes = device.getInfoSizeArray(CL_DEVICE_MAX_WORK_ITEM_SIZES)
  def maxWorkItemDimensions = device.getInfoInt(CL_DEVICE_MAX_WORK_ITEM_DIMENSIONS)

  def createContext(): CLContext =
    // The new context covers only this device, on the device's own platform.
    com.dalvera.lwjgl.opencl.createContext(device.getPlatform, List(device))

  def createCommandQueue(properties: Long = 0)(implicit context: CLContext) : CLCommandQueue = {
    com.dalvera.lwjgl.opencl.createCommandQueue(device, properties)
  }

  def createOutOfOrderQueueIfPossible()(implicit context: CLContext) : CLCommandQueue =  {
    // Falls back to 0, an in-order queue, so callers still get a queue when the device lacks
    // out-of-order support.
    val prop = if (outOfOrderQueueSupported) CL_QUEUE_OUT_OF_ORDER_EXEC_MODE_ENABLE else 0
    com.dalvera.lwjgl.opencl.createCommandQueue(device, prop)
  }

  override def toString = s"CLDeviceEx(${device.name})"
}
