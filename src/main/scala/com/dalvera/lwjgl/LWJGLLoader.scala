/*
 * Unpacks the platform's LWJGL native libraries from the classpath into a new temporary directory,
 * points LWJGL's library path at it, and creates the OpenCL context. initialize and release share
 * the object's lock and the _isInitialized flag, so only one thread loads at a time and a repeated
 * initialize does nothing. loadInternal copies every entry from libraryNames through
 * copyLibraryFromJar before calling CL.create. release destroys the context and clears the flag,
 * so a later initialize loads again. A load failure comes back from initialize as a Failure
 * wrapping an Error.
 */
package com.dalvera.lwjgl

import java.io._
import java.nio.file.Files

import org.lwjgl._
import org.lwjgl.opencl.CL

import scala.util.{Success, Try}

/**
  * Initializes the LWJGL native library for OpenCL
  */
object LWJGLLoader {
  val version = "2.9.1"

  /**
   * Created once per JVM on first use, so each run unpacks into a fresh directory.
   */
  private lazy val baseFolder: File = Files.createTempDirectory(s"dalvera-lwjgl-$version-").toFile

  /**
   * On Linux with a base folder of /tmp/dalvera-lwjgl-2.9.1-123 this yields
   * /tmp/dalvera-lwjgl-2.9.1-123/linux; on an unsupported platform it throws.
   */
  def cachedFolderPath = s"${baseFolder.getPath}/${libraryLocation}"

  private var _isInitialized = false

  def initialize() : Try[Unit] = synchronized {
    if (isInitialized) {
      Success()
    } else {
      Try {
        loadInternal()
      }
    }
  }

  def release() : Unit = synchronized {
    if (isInitialized) {
      CL.destroy()
      _isInitialized = false
    }
  }

  def isInitialized : Boolean = synchronized {
    _isInitialized
  }

  def setDebug(value : Boolean) : Unit = synchronized {
    System.setProperty("org.lwjgl.util.Debug", value.toString )
  }

  def setNoCheck(value : Boolean) : Unit = synchronized {
      System.setProperty("org.lwjgl.util.NoChecks", value.toString )
   }

  private def loadInternal() : Unit = {
    if (!_isInitialized) {
      try {
        // On macOS each .jnilib is copied twice, once under its own name and once renamed to
        // .dylib.
        libraryNames foreach { case (filename, outFilenameOption) =>
          copyLibraryFromJar(filename, outFilenameOption.getOrElse(filename))
        }
        // Must be set before CL.create, which loads the natives from this folder.
        System.setProperty("org.lwjgl.librarypath", cachedFolderPath)
        CL.create()

        _isInitialized = true
      } catch {
        // Copy errors and unsupported-platform errors are rethrown as an Error that keeps the
        // cause.
        case e: Throwable =>
          throw new Error("the JOCL libraries loading failure: " + e.getMessage, e)
      }
    }
  }

  /**
    * Copies the lwjgl shared library from within the jar to a temporary folder.
    *
    * @param filename the platform-specific filename of the shared library
    * @param outFilename the filename of the copy in the cached folder
    * @return the path of the copied shared library in the local filesystem.
    */

  private def copyLibraryFromJar(filename: String, outFilename : String): String = {
    val location = s"$libraryLocation/$filename"

    val libFile = new File(s"$cachedFolderPath/$outFilename")
    val folder = libFile.getParentFile
    if (!folder.exists()) {
      folder.mkdirs()
    }

    if (!libFile.exists()) {
      // Without a leading slash the path resolves under this class's package, e.g.
      // com/dalvera/lwjgl/linux/liblwjgl.so.
      val in: InputStream = getClass.getResourceAsStream(location)
      if (in == null) {
        throw new IOException(s"Cannot find $location.")
      }
      // A failed copy is deleted, so a retry copies the file again instead of skipping it.
      try {
        val out = new BufferedOutputStream(new FileOutputStream(libFile))
        try {
          val data = new Array[Byte](4096)

          var len = 0
          len = in.read(data)
          // read returns -1 at end of stream, which ends the loop.
          while (len > 0) {
            out.write(data, 0, len)
            len = in.read(data)
          }
        } finally out.close()
      } catch {
        case e: IOException => libFile.delete(); throw e
      } finally in.close()
    }

    libFile.getAbsolutePath
  }

  private def libraryLocation = LWJGLUtil.getPlatform match {
    case LWJGLUtil.PLATFORM_LINUX =>
      "linux"

    case LWJGLUtil.PLATFORM_MACOSX =>
      "macosx"

    case LWJGLUtil.PLATFORM_WINDOWS =>
      "windows"

    case _ =>
      throw new Error("Unsupported Operating System")
  }

  private def libraryNames: Seq[(String, Option[String])] = LWJGLUtil.getPlatform match {
    case LWJGLUtil.PLATFORM_LINUX =>
      Seq[(String, Option[String])](
        "liblwjgl.so" -> None,
        "liblwjgl64.so" -> None,
        "libjinput-linux.so" -> None,
        "libjinput-linux64.so" -> None
      )

    case LWJGLUtil.PLATFORM_MACOSX =>
      Seq[(String, Option[String])](
        "liblwjgl.jnilib" -> None,
        "liblwjgl.jnilib" -> Some("liblwjgl.dylib"),
        "libjinput-osx.jnilib"  -> None,
        "libjinput-osx.jnilib"  -> Some("libjinput-osx.dylib")
      )

    case LWJGLUtil.PLATFORM_WINDOWS =>
      Seq[(String, Option[String])](
        "lwjgl.dll" -> None,
        "lwjgl64.dll" -> None,
        "jinput-raw.dll" -> None,
        "jinput-raw_64.dll" -> None,
        "jinput-dx8.dll" -> None,
        "jinput-dx8_64.dll" -> None
      )

    case _ =>
      throw new Error("Unsupported Operating System")
  }

}
