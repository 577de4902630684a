/*
 * Wraps a CLContext for AutoRelease, exposing its reference count and devices; release locks on
 * the context and releases it only while still valid.
 */
package com.dalvera.lwjgl.opencl

import org.lwjgl.opencl._
import org.lwjgl.opencl.CL10._
import scala.collection.JavaConversions._

class CLContextEx(context: CLContext)  extends AutoRelease[CLContext] {

  def refCount = context.getInfoInt(CL_CONTEXT_REFERENCE_COUNT)
  
  def deviceHead: CLDevice = context.getInfoDevices.get(0)
  
  def devices = context.getInfoDevices.toList
  
  override def release(): Unit = context.synchronized {
    if (isValid) checkCLReturn(clReleaseContext(context))
  }
  
  override def content = context
  
  override def isValid = context.isValid
}
