/*
 * Wraps OpenCL events with a status enumeration and a completion callback allowing one listener
 * per event. CLEventEx maps the queried execution status onto case objects and keeps any other
 * value in CLEventStatusUnknown. The companion holds a global map from event to listener.
 * putListener registers one shared Callback for CL_COMPLETE, and the callback looks up the
 * listener only when it fires, so a listener removed earlier is not called. Release and validity
 * checks lock on the event's context.
 */
package com.dalvera.lwjgl.opencl

import org.lwjgl.opencl.CL10._

/**
 * Sealed, so matches over these cases are checked for exhaustiveness; status holds the OpenCL
 * execution-status constant.
 */
sealed trait CLEventStatus {
  def status: Int
}

case object CLEventQueued    extends CLEventStatus { val status = CL_QUEUED }
case object CLEventSubmitted extends CLEventStatus { val status = CL_SUBMITTED }
case object CLEventRunning   extends CLEventStatus { val status = CL_RUNNING }
case object CLEventCompleted extends CLEventStatus { val status = CL_COMPLETE }

case class CLEventStatusUnknown(status: Int) extends CLEventStatus


import com.dalvera.lwjgl.opencl.CLEventEx.Listener
import org.lwjgl.opencl.CL11.clSetEventCallback
import org.lwjgl.opencl.CL10.clWaitForEvents
import org.lwjgl.opencl.CL10.clReleaseEvent
import org.lwjgl.opencl.CL10.{CL_COMPLETE, CL_EVENT_COMMAND_EXECUTION_STATUS}
import org.lwjgl.opencl._
import scala.collection.mutable

object CLEventEx {
  type Listener = (CLEvent, Int) => Unit

  /**
   * There can be only one listener per event!
   */
  def putListener(event: CLEvent)(listener: Listener): CLEvent = eventMap.synchronized {
    eventMap.get(event) match {
      case Some(_) => throw new Error("only one listener per event is allowed.")
      case None =>
        eventMap.put(event, listener)
        clSetEventCallback(event, CL_COMPLETE, Callback)
    }
    event
  }

  /**
   * Only the map entry is removed, so the callback registered with OpenCL stays and later finds no
   * listener.
   */
  def removeListener(event: CLEvent): CLEvent = eventMap.synchronized {
    eventMap.remove(event)
    event
  }

  private def getListener(event: CLEvent): Option[Listener] = eventMap.synchronized {
    eventMap.get(event)
  }

  private object Callback extends CLEventCallback {
    override def handleMessage(event: CLEvent, execStatus: Int): Unit =
      getListener(event).foreach { listener =>
        listener(event, execStatus)
      }
  }

  /**
   * The map synchronizes each call on its own, but the explicit synchronized blocks are still
   * needed so that the get-then-put in putListener is atomic.
   */
  private val eventMap = new mutable.HashMap[CLEvent, Listener] with mutable.SynchronizedMap[CLEvent, Listener]
}

class CLEventEx(event: CLEvent) extends AutoRelease[CLEvent] {
  def clContext = event.getParent

  def waitForEvent(): CLEvent = {
    checkCLReturn(clWaitForEvents(event))
    event
  }

  /**
   * Each call queries the event again, so two of the is* checks in a row may see different states.
   */
  def status: CLEventStatus =
    event.getInfoInt(CL_EVENT_COMMAND_EXECUTION_STATUS) match {
      // Guards are used because each constant is a val on a case object rather than a stable
      // pattern.
      case s if s == CLEventQueued.status => CLEventQueued
      case s if s == CLEventSubmitted.status => CLEventSubmitted
      case s if s == CLEventRunning.status => CLEventRunning
      case s if s == CLEventCompleted.status => CLEventCompleted
      case s => CLEventStatusUnknown(s)
    }

  def isQueued = status == CLEventQueued

  def isSubmitted = status == CLEventSubmitted

  def isRunning = status == CLEventRunning

  def isCompleted = status == CLEventCompleted

  def putListener(listener: Listener) = CLEventEx.putListener(event)(listener)

  def removeListener() = CLEventEx.removeListener(event)

  def toSeq = Seq(event)

  /**
   * The result puts this event ahead of the others.
   */
  def ++(xs: Seq[CLEvent]) = event +: xs

  def ++(x: CLEvent) = Seq(event, x)

  override def content = event

  /**
   * Checks validity under the same context lock, so it never releases an event that is no longer
   * valid.
   */
  override def release(): Unit = clContext.synchronized {
    if (isValid)
      checkCLReturn(clReleaseEvent(event))
  }

  override def isValid: Boolean = clContext.synchronized {
    event.isValid
  }
}
