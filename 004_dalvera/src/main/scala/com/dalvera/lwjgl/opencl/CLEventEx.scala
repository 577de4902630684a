package com.dalvera.lwjgl.opencl

import org.lwjgl.opencl.CL10._

/**
 * Sealed, so matches over these four cases are checked for exhaustiveness; status holds the OpenCL
 * execution-status constant.
 */
sealed trait CLEventStatus {
  def status: Int
}

case object CLEventQueued    extends CLEventStatus { val status = CL_QUEUED }
case object CLEventSubmitted extends CLEventStatus { val status = CL_SUBMITTED }
case object CLEventRunning   extends CLEventStatus { val status = CL_RUNNING }
case object CLEventCompleted extends CLEventStatus { val status = CL_COMPLETE }
