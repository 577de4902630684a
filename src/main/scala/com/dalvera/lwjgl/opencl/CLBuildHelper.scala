/*
 * Compiles OpenCL source, given as a string or as a resource named after a class, into binaries
 * per device, with optional macro text prepended. Programs, and the contexts made for
 * single-device builds, are created inside releaseAfter so they are released after use. On first
 * use the object builds a trivial kernel on every listed device and caches each device's preferred
 * work-group size multiple by device name.
 */
package com.dalvera.lwjgl.opencl

import java.io._
import java.nio.ByteBuffer

import org.lwjgl.opencl._

import scala.collection.immutable.Map

object CLBuildHelper {

  /**
   * Devices that share a name share one entry, and toMap keeps the last device's value.
   */
  private val preferredWorkGroupSizeMultipleMap: Map[String, Long] = findPreferredWorkGroupSizeMultiple()

  /**
   * Throws NoSuchElementException for a device name absent when the map was built.
   */
  def getPreferredWorkGroupSizeMultiple(device: CLDevice) = preferredWorkGroupSizeMultipleMap(device.name)

  def createBinary(
                    context:CLContext,
                    source: String,
                    buildOptions: Option[String],
                    macros: Option[String]): Map[CLDevice, ByteBuffer] =

    // Macros are prepended so their #define lines precede the source; None for either option
    // becomes an empty string.
    createCLProgram(macros.getOrElse("") + source)(context).releaseAfter { program =>

      program
        .build(buildOptions.getOrElse(""))
        .buildBinaries
    }

  def createBinary(
                    device: CLDevice,
                    source: String,
                    buildOptions: Option[String],
                    macros: Option[String]): ByteBuffer =

    device.createContext.releaseAfter(
      context => createBinary(context, source, buildOptions, macros)(device)
    )

  def createBinary(
                    context: CLContext,
                    c: Class[_],
                    buildOptions: Option[String],
                    macros: Option[String]): Map[CLDevice, ByteBuffer] =

    createBinary(context, readRawSourceForClass(c), buildOptions, macros)

  def createBinary(
                    device: CLDevice,
                    c: Class[_],
                    buildOptions: Option[String],
                    macros: Option[String]): ByteBuffer =

    createBinary(device, readRawSourceForClass(c), buildOptions, macros)

  def buildMacros(macros: Map[String, String]): String = macros.map { case (k, v) => s"#define $k $v\n"} mkString

  def readRawSourceForClass(c: Class[_], postfix: String = ".cl") = {
    // The name resolves relative to the class's package, e.g. class Foo gives Foo.cl beside it.
    val fileName = c.getSimpleName + postfix
    val srcIn = c.getResourceAsStream(fileName)

    try {
      if (srcIn == null) throw new FileNotFoundException("OpenCL source code not found : '" + fileName + "'")

      scala.io.Source.fromInputStream(srcIn).mkString

    } finally {
      if (srcIn != null) srcIn.close
    }
  }

  private def findPreferredWorkGroupSizeMultiple(): Map[String, Long] = {
    val dummySource = """__kernel
void dummyFunction(__global int* out)
{
out[get_global_id(0)] = 0;
}
"""
    listAllCLDevices map { device =>
      val sizeMultiple: Long = device.createContext.releaseAfter { implicit context =>
        createCLProgram(dummySource).build().releaseAfter { program =>
          program.createKernel("dummyFunction").releaseAfter { kernel =>
            kernel.preferredWorkGroupSizeMultiple(device)
          }
        }
      }
      device.name -> sizeMultiple
    } toMap;
  }
}
