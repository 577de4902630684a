/*
 * Caches compiled OpenCL program binaries, keyed by platform name, device name, build options and
 * macros, with source text supplied per device by the implementing class through source. A lookup
 * builds a missing binary once via createBinary and stores it, while cacheBinaries builds every
 * combination up front and clear empties the cache. Every public method holds the trait instance's
 * monitor, so builds run one at a time.
 */
package com.dalvera.lwjgl.opencl

import java.nio.ByteBuffer

import com.dalvera.lwjgl.opencl.CLBuildHelper._
import org.lwjgl.opencl.{CLContext, CLDevice}

import scala.collection.JavaConversions._
import scala.collection.mutable

trait CLBinaryCache {

  /**
   * The key holds names rather than device objects, so any device object with the same platform
   * and device names finds the same entry.
   */
  private case class Key(platformName: String, deviceName: String, buildOptions: Option[String], macros: Option[String])

  private val cache = new mutable.HashMap[Key, ByteBuffer]() with mutable.SynchronizedMap[Key, ByteBuffer]

  def source(device: CLDevice): String

  // Builds the binary on the first request for a platform/device/options combination
  private def get(platformName: String, deviceName: String, buildOptions: Option[String], macros: Option[String]) = synchronized {
    cache.getOrElseUpdate(Key(platformName, deviceName, buildOptions, macros), {
      // When no listed platform or device has the stored name, get throws NoSuchElementException.
      // When several share a name, find takes the first one listed.
      val platform = listAllCLPlatforms.find(_.name == platformName).get
      val device = platform.allDevices.find(_.name == deviceName).get
      createBinary(device, source(device), buildOptions, macros)
    })
  }

  /**
   * Repeated calls with equal arguments return the same stored ByteBuffer instance rather than
   * building again.
   */
  def getBinary(device: CLDevice, buildOptions: Option[String], macros: Option[String]): ByteBuffer =
    get(device.getPlatform.name, device.name, buildOptions, macros)

  def getBinaries(devices: TraversableOnce[CLDevice], buildOptions: Option[String], macros: Option[String]): Map[CLDevice, ByteBuffer] = synchronized {
    // toMap keeps one entry per distinct device.
    devices.map(device => device -> getBinary(device, buildOptions, macros)).toMap
  }

  def getBinaries(context: CLContext, buildOptions: Option[String], macros: Option[String]): Map[CLDevice, ByteBuffer] = synchronized {
    getBinaries(context.getInfoDevices, buildOptions, macros)
  }

  def cacheBinaries(devices: TraversableOnce[CLDevice], buildOptions: TraversableOnce[Option[String]], macros: TraversableOnce[Option[String]]) =
    synchronized {
      require(buildOptions.nonEmpty && macros.nonEmpty)
      devices.foreach(device => {
        buildOptions.foreach(buildOptions => {
          macros.foreach(macros => {
            val binary = createBinary(device, source(device), buildOptions, macros)
            // put replaces any binary already cached under this key, unlike get, which builds only
            // when the key is absent.
            cache.put(Key(device.getPlatform.name, device.name, buildOptions, macros), binary)
          })
        })
      })
    }

  def cacheBinaries(buildOptions: TraversableOnce[Option[String]], macros: TraversableOnce[Option[String]]): Unit = synchronized {
    val devices = listAllCLPlatforms.flatMap(_.allDevices)
    cacheBinaries(devices, buildOptions, macros)
  }

  def clear() =
    synchronized {
      cache.clear()
    }
}
