package com.dalvera.lwjgl.opencl

/**
 * Holds a raw status code that maps to no named status.
 */
case class CLEventStatusUnknown(status: Int) extends CLEventStatus
