/*
 * Makes LWJGL's OpenCL bindings usable by copying the platform's bundled native libraries from the
 * classpath into a versioned temp-folder cache, pointing LWJGL at that folder, and creating CL. A
 * private flag set by a successful load and cleared by release lets initialize skip repeat loads.
 */
package com.dalvera.lwjgl.opencl

import java.io._
import scala.util.Try

object LWJGLLoader {

  val version = "2.9.1"

  /**
   * For example, with tmpdir "/tmp" on Linux this is "/tmp/dalvera/native/lwjgl-2.9.1/linux".
   */
  def cachedFolderPath = System.getProperty("java.io.tmpdir") +
    s"/dalvera/native/lwjgl-$version/$libraryLocation"

  /**
   * An error thrown by loadInternal comes back as a Failure rather than escaping.
   */
  def initialize(): Try[Unit] = if (isInitialized) {
    scala.util.Success((): Unit)
  } else {
    Try(loadInternal)
  }

  /**
   * Clearing the flag after destroy lets a later initialize load again.
   */
  def release() {
    if (isInitialized) {
      org.lwjgl.opencl.CL.destroy()
      _isInitialized = false
    }
  }

  // Extracts the native libraries into the cache folder and points LWJGL at it before creating CL.
  private def loadInternal(): Unit = {
    if (!_isInitialized) {
      try {
        // All libraries are copied before the path is set and CL is created. The flag is set only
        // after create succeeds, so a failure leaves it false and initialize can retry.
        libraryNames.foreach(copyLibraryFromJar)
        System.setProperty("org.lwjgl.librarypath", cachedFolderPath)
        org.lwjgl.opencl.CL.create()
        _isInitialized = true
      } catch {
        case t: Throwable =>
          throw new Error("the JOCL libraries loading failure: " + t.getMessage, t);
      }
    }
  }

  private var _isInitialized: Boolean = false

  def isInitialized: Boolean = _isInitialized

  def setDebug(value: Boolean) {
    System.setProperty("org.lwjgl.util.Debug", value.toString())
  }

  def setNoCheck(value: Boolean) {
    System.setProperty("org.lwjgl.util.NoChecks", value.toString())
  }

  // Copies a bundled native library to the cache folder unless an identical copy is already there.
  private def copyLibraryFromJar(filename: String): String = {
    val location = libraryLocation + "/" + filename

    val libFile = new File(cachedFolderPath + "/" + filename)
    val folder = libFile.getParentFile()
    if (!folder.exists()) {
      folder.mkdirs()
      // Revoking write for everyone and then granting it to the owner leaves the folder writable
      // only by its owner.
      folder.setWritable(false, false)
      folder.setWritable(true, true)
    }

    val in: InputStream = getClass.getResourceAsStream(location)
    if (in == null) {
      throw new IOException("Cannot find " + location + ".")
    }
    // The whole resource is held in memory so it can be compared byte for byte with the cached
    // file.
    val bundled = try readAll(in) finally in.close()

    // The file is rewritten only when it is missing or its bytes differ.
    if (!libFile.exists() ||
        !java.util.Arrays.equals(java.nio.file.Files.readAllBytes(libFile.toPath), bundled)) {
      if (libFile.exists() && !libFile.delete()) {
        throw new IOException("Cannot replace " + libFile.getAbsolutePath + ".")
      }

      val out: OutputStream = new BufferedOutputStream(new FileOutputStream(libFile))
      try out.write(bundled) finally out.close()
      libFile.setWritable(false, false)
      libFile.setWritable(true, true)
    }

    libFile.getAbsolutePath
  }

  private def readAll(in: InputStream): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val buffer = new Array[Byte](4096)
    // read returns -1 at end of stream, which ends the loop.
    var len = in.read(buffer)
    while (len >= 0) {
      bytes.write(buffer, 0, len)
      len = in.read(buffer)
    }
    bytes.toByteArray
  }
  private def libraryLocation: String =
    org.lwjgl.LWJGLUtil.getPlatform() match {
      case org.lwjgl.LWJGLUtil.PLATFORM_LINUX => "linux"
      case org.lwjgl.LWJGLUtil.PLATFORM_MACOSX => "macosx"
      case org.lwjgl.LWJGLUtil.PLATFORM_WINDOWS => "windows"
      case _ => throw new Error("Unsupported Operating System");
    }

  /**
   * Unsupported platforms throw, as in libraryLocation.
   */
  private def libraryNames: Seq[String] =
    org.lwjgl.LWJGLUtil.getPlatform() match {
      case org.lwjgl.LWJGLUtil.PLATFORM_LINUX => Seq("liblwjgl.so", "liblwjgl64.so")
      case org.lwjgl.LWJGLUtil.PLATFORM_WINDOWS => Seq("lwjgl.dll", "lwjgl64.dll")
      case org.lwjgl.LWJGLUtil.PLATFORM_MACOSX => Seq("liblwjgl.jnilib")
      case _ => throw new Error("Unsupported Operating System");
    }
}
