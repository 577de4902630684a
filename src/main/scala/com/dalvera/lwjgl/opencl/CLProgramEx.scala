/*
 * Wraps an LWJGL CLProgram to build it, read per-device build status, logs and binaries, create
 * kernels and release it, each while holding the program's monitor. Kernel creation and release
 * also lock the parent context, always after the program lock, so both take the two locks in the
 * same order.
 */
package com.dalvera.lwjgl.opencl

import java.nio.ByteBuffer

import org.lwjgl.opencl.CL10._

import collection.JavaConversions._
import org.lwjgl.opencl._

class CLProgramEx(program: CLProgram) extends AutoRelease[CLProgram] {

  def clContext = program.getParent

  /**
   * An empty options string adds no flags; an OpenCLException during the build is rethrown with
   * every device's build log appended and the original as its cause.
   */
  def build(options: String = "") = {
    program.synchronized[CLProgram] {
      try {
        checkCLReturn(clBuildProgram(program, null: org.lwjgl.PointerBuffer, options, null))
        program
      }
      catch {
        case e: OpenCLException =>
          val msg = buildLog.map {
            case (device, log) => s"- Build Log For [${device.name}]\n$log"
          } mkString "\n\n"
          throw new OpenCLException(e.getMessage + "\n" + msg, e)
      }
    }
  }

  def buildStatus = {
    program.synchronized {
      program.getInfoDevices.map { dev => dev -> program.getBuildInfoInt(dev, CL_PROGRAM_BUILD_STATUS) } toMap
    }
  }

  def buildLog = {
    program.synchronized {
      program.getInfoDevices.map { dev => dev -> program.getBuildInfoString(dev, CL_PROGRAM_BUILD_LOG) } toMap
    }
  }

  def buildBinaries = {
    program.synchronized {
      import program._
      val target: Array[ByteBuffer] = null
      // zip pairs devices with binaries by position and stops at the shorter of the two.
      getInfoDevices zip getInfoBinaries(target) toMap
    }
  }

  def createKernels() = {
    program.synchronized {
      // Keys are kernel function names, and toMap keeps only the last kernel for a repeated name.
      program.createKernelsInProgram.map { kernel =>
        kernel.getInfoString(CL_KERNEL_FUNCTION_NAME)-> kernel
      } toMap
    }
  }

  def createKernel(name: String) = {
    program.synchronized {
      program.getParent.synchronized {
        checkCLError { errBuf =>
          clCreateKernel(program, name, errBuf)
        }
      }
    }
  }

  override def release(): Unit = {
    program.synchronized {
      clContext.synchronized {
        // Calls clReleaseProgram only while the program still reports itself valid.
        if (isValid)
          checkCLReturn(clReleaseProgram(program))
      }
    }
  }

  override def content = program

  override def isValid = program.synchronized { program.isValid }
}
