package com.dalvera.lwjgl

import java.nio.{ByteBuffer, FloatBuffer, IntBuffer}

import org.lwjgl.{BufferUtils, PointerBuffer}
import org.lwjgl.opencl._
import scala.util.{Failure, Success, Try}

import collection.JavaConversions._

/** Imperative OpenCL bindings for Scala. */
package object opencl {
  import scala.language.implicitConversions

  implicit def toCLPlatformEx(ev: CLPlatform) = new CLPlatformEx(ev)
  implicit def toCLDeviceEx(ev: CLDevice) = new CLDeviceEx(ev)
  implicit def toCLContextEx(ev: CLContext) = new CLContextEx(ev)
  implicit def toCLCommandQueueEx(ev: CLCommandQueue) = new CLCommandQueueEx(ev)
  implicit def toCLProgramEx(ev: CLProgram) = new CLProgramEx(ev)
  implicit def toCLKernelEx(ev: CLKernel) = new CLKernelEx(ev)
  implicit def toCLMemEx(ev: CLMem) = new CLMemEx(ev)
  implicit def toCLEventEx(ev: CLEvent) = new CLEventEx(ev)
  implicit def toCLEventSeq(ev: Seq[CLEvent]) = new CLEventSeq(ev)
  implicit def toPointerBufferEx(ev: PointerBuffer) = new PointerBufferEx(ev)
  implicit def clDeviceToPointerBuffer(ev: Traversable[CLDevice]) : PointerBuffer = {
    // The collection is traversed twice, once for size and once for foreach, so it must have a
    // definite size.
    require(ev.hasDefiniteSize)
    val b = new PointerBuffer(ev.size)
    ev.foreach(b.put(_))
    // Rewinding lets readers start at the first device rather than at the end.
    b.rewind
    b
  }

  implicit def toCLMemTuple2(t : (CLMem, CLMem)) = new CLMemTuple2(t)

  /**
   * This is global and starts off, so all checks are skipped until enableDebugChecking(true) is
   * called.
   */
  private var _checkEnabled = false;

  def enableDebugChecking(enable : Boolean) = {
    _checkEnabled = enable
  }

  /**
   * body is by-name, so it is not evaluated at all while checking is disabled.
   */
  @inline def clDebugRequire(body: => Boolean) = if (_checkEnabled) require(body)
  @inline def clDebugRequire(body: => Boolean, message : => Any) = if (_checkEnabled) require(body, message)

  /**
   * When checking is off, f gets null in place of an error buffer, so OpenCL errors are not
   * reported here and only the returned value is seen. When it is on, the error code is checked
   * after f returns and before its result is handed back.
   */
  def checkCLError[A](f : IntBuffer => A) : A = {
    if(!_checkEnabled){
      f(null)
    }else {
      val error = BufferUtils.createIntBuffer(1);
      val res = f(error)
      Util.checkCLError(error.get);
      res
    }
  }

  @inline def checkCLReturn(error : Int): Unit = {
    if(_checkEnabled) {
      Util.checkCLError(error)
    }
  }

  def enoughCapacity(sizeInBytes: Int, mem : CLMem*) : Boolean = {
    // With no memory objects given, this is true.
    mem.forall( _.sizeInBytes >= sizeInBytes )
  }

  /**
   * Copies from position to limit, and leaves the buffer's position at its limit.
   */
  def readIntBufferToArray(buff : IntBuffer) : Array[Int] = {
    val array = new Array[Int](buff.remaining);
    buff.get(array);
    array
  }

  /** Returns the aligned size.
    *
    * @param size the size to be aligned
    * @param alignment the alignment
    * @return the aligned size
    *
    * @note this function does not check integer overflow
    */
  def alignedSize(size: Int, alignment: Int): Int = {
    // Rounds size up to the next multiple of alignment. For example, size 10 with alignment 4
    // gives 2 slices plus a remainder, so the result is 3 * 4 = 12. An alignment of 0 throws
    // ArithmeticException.
    val slices = size / alignment
    alignment * (if(size % alignment != 0) slices + 1 else slices)
  }

  /**
   * Acts as the "less than" of sortWith, so true puts a first. GPUs come before non-GPUs. Within
   * the same kind, devices sort in descending order of compute units times clock frequency. For
   * example, 8 units at 1000 (8000) come before 4 units at 1500 (6000).
   */
  def compareByComputingPower(a : CLDevice, b : CLDevice) : Boolean = {
    (a.isGPU, b.isGPU) match {
      case (false, true) => false
      case (true, false) => true
      case _ =>
        val powerA = a.maxComputeUnits * a.maxClockFrequency
        val powerB = b.maxComputeUnits * b.maxClockFrequency
        powerA > powerB
    }
  }

  def listAllCLPlatforms : List[CLPlatform] = {

    // With debug checking on, a missing LWJGL initialisation throws here. With it off, the result
    // is simply Nil.
    clDebugRequire(LWJGLLoader.isInitialized, "LWJGL is not initialized yet: LWJGLLoader.isInitialized = false")

    if(LWJGLLoader.isInitialized) Try(CLPlatform.getPlatforms()) match {
      case Success(x : java.util.List[CLPlatform]) => x.toList
      // This also catches a null result from getPlatforms, which the typed pattern above does not
      // match.
      case Success(x) => Nil
      // A failure to enumerate platforms is printed and yields no platforms rather than
      // propagating.
      case Failure(t) =>
        t.printStackTrace
        Nil
    } else Nil
  }

  def listAllCLDevices : List[CLDevice] = {
    listAllCLPlatforms.flatMap(_.allDevices).sortWith((a,b) => compareByComputingPower(a,b))
  }

  def listAllGpuDevices : List[CLDevice] = {
    listAllCLPlatforms.flatMap(_.gpuDevices).sortWith((a,b) => compareByComputingPower(a,b))
  }

  def listAllCpuDevices : List[CLDevice] = {
    listAllCLPlatforms.flatMap(_.cpuDevices).sortWith((a,b) => compareByComputingPower(a,b))
  }

  /** Creates an OpenCL context that represents a group of OpenCL devices belonging to a single platform.
    *
    * <p>In OpenCL, a context is the environment within which work-items executing kernels exist and
    * memory objects and their corresponding program objects are defined.
    * The OpenCL objects that are part of this environment include devices, program objects, kernel objects,
    * memory objects, and command queues.
    *
    * <p>Contexts are used by the OpenCL runtime for managing objects such as command-queues, memory, program
    * and kernel objects and for executing kernels on one or more devices specified in the context.
    *
    * <p>Returns an opaque handle to the newly created context.
    *
    * @param platform specifies the OpenCL platform to select the list of devices for creating the context.
    * @param devices is a list of unique devices to be associated with context.
    *
    * @group clCreateContext
    */
  def createContext(platform: CLPlatform, devices: List[CLDevice]): CLContext = synchronized {
    // This is serialised on the package object, while the other creation calls lock only their own
    // context.
    checkCLError { b =>
      CLContext.create(
        platform,
        devices,
        b
      )
    }
  }

  /** Create a command-queue on a specific device.
    *
    * @param device a device associated with context.
    * @param properties a list of properties for the command-queue.
    * @return a valid non-zero command-queue and errcode_ret is set to CL_SUCCESS if the command-queue is created successfully.
    *
    * @group clCreateCommandQueue
    */
  def createCommandQueue(device: CLDevice, properties: Long = 0)(implicit context: CLContext): CLCommandQueue = context.synchronized {
    checkCLError{ b =>
      CL10.clCreateCommandQueue(
        context,
        device,
        properties,
        b)
    }
  }

  /** Creates an OpenCL program object for a context, and loads the binary bits specified by binary into the program object.
    *
    * @param devices a list of devices that are in context. devices must be a subset of the devices that are
    *                contained in context.
    * @param binaries an array of program binaries (CLProgramBinary).
    * @param binaryStatus returns whether the program binary for each device specified in devices was loaded
    *                     successfully or not..
    * @return a valid non-zero program object and errcode_ret is set to CL_SUCCESS if the program object is
    *         created successfully.
    *
    * @group clCreateProgramWithBinary
    */
  def createCLProgram(devices : PointerBuffer, binaries : Array[ByteBuffer], binaryStatus : Array[Int])(implicit context: CLContext) : CLProgram = context.synchronized {

    // The copy loop below writes one status per binary, so binaryStatus must have at least that
    // many slots.
    require(binaries.length <= binaryStatus.length)

    val statusBuff = BufferUtils.createIntBuffer(binaries.length)

    val program = checkCLError{ b =>
      CL10.clCreateProgramWithBinary(
        context,
        devices,
        binaries,
        statusBuff,
        b)
    }

    // Absolute get(i) leaves statusBuff's position alone. Entries past binaries.length in
    // binaryStatus are left untouched.
    for (i <- 0 until binaries.length) {
      binaryStatus(i) = statusBuff.get(i)
    }
    program
  }

  /** variant of ''createCLProgramWithBinary''
    *
    * @param binaries specifies cl_program objects for which binaries are loaded for devices associated with program.
    *                 The index inbinaries refers to the position in devices.
    *
    * @group clCreateProgramWithBinary
    */
  def createCLProgram(devices : PointerBuffer, binaries : Array[ByteBuffer])(implicit context: CLContext) : CLProgram = context.synchronized {

    val binaryStatus = BufferUtils.createIntBuffer(binaries.length)

    checkCLError{ b =>
      CL10.clCreateProgramWithBinary(
        context,
        devices,
        binaries,
        binaryStatus,
        b)
    }
  }

  /**
    * variant of ''createCLProgramWithBinary''
    *
    * @param binaryMap specifies cl_device_id and program binary pair. `binaryMap.size` must be less than or equal to number
    *                  of devices specified in context.
    *
    * @group clCreateProgramWithBinary
    */
  def createCLProgram(binaryMap : Map[CLDevice, ByteBuffer], binaryStatus : Array[Int])(implicit context: CLContext) : CLProgram = context.synchronized {
    // unzip keeps each pair's order, so device i matches binary i. The device collection becomes a
    // PointerBuffer through clDeviceToPointerBuffer.
    val (devices, binaries) = binaryMap.unzip
    createCLProgram(devices, binaries.toArray, binaryStatus)
  }

  /**
    * variant of ''createCLProgramWithBinary''
    *
    * @param binaryMap specifies cl_device_id and program binary pair. `binaryMap.size` must be less than or equal to number
    *                  of devices specified in context.
    *
    * @group clCreateProgramWithBinary
    */
  def createCLProgram(binaryMap : Map[CLDevice, ByteBuffer])(implicit context: CLContext) : CLProgram = context.synchronized {
    val (devices, binaries) = binaryMap.unzip
    createCLProgram(devices, binaries.toArray)
  }

  /**
    * @group other
    */
  def createCLProgram(source : String)(implicit context: CLContext) : CLProgram = context.synchronized {
    checkCLError{ b =>
      CL10.clCreateProgramWithSource(context, source, b)
    }
  }

  /**
    * @group clCreateBuffer
    */
  @inline def createCLMemFloat(data : FloatBuffer, flags : Long)(implicit context: CLContext) : CLMem = {
    checkCLError{ b =>
      CL10.clCreateBuffer(context, flags, data, b)
    }
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMem(size : Long, flags : Long)(implicit context: CLContext) : CLMem = {
    checkCLError{ b =>
      CL10.clCreateBuffer(context, flags, size, b)
    }
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMemFloat(data : Array[Float], flags : Long)(implicit context: CLContext) : CLMem = {
    val b = BufferUtils.createFloatBuffer(data.length).put(data)
    // put leaves the position at the end. Rewinding makes the whole array the remaining content
    // passed to clCreateBuffer.
    b.rewind
    createCLMemFloat(b, flags)
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMemFloat(data : Array[Float], alignment : Int, padding : Float, flags : Long)(implicit context: CLContext) : CLMem = {
    // The buffer is sized to the aligned length, and the tail after the data is filled with
    // padding. For example, 10 floats with alignment 4 give 12 elements, the last 2 being padding.
    val b = BufferUtils.createFloatBuffer( alignedSize(data.length, alignment) ).put(data)
    while(b.hasRemaining) {
      b.put(padding)
    }
    b.rewind

    createCLMemFloat(b, flags)
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMemFloat(data : Seq[Float], flags : Long)(implicit context: CLContext) : CLMem = {
    val b = BufferUtils.createFloatBuffer(data.size)
    data.foreach(b.put(_))
    b.rewind
    createCLMemFloat(b, flags)
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMemFloat(data : Seq[Float], alignment : Int, padding : Float, flags : Long)(implicit context: CLContext) : CLMem = {
    val b = BufferUtils.createFloatBuffer( alignedSize(data.size, alignment) )
    data.foreach(b.put)
    while(b.hasRemaining) {
      b.put(padding)
    }
    b.rewind

    createCLMemFloat(b, flags)
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMemInt(data : IntBuffer, flags : Long)(implicit context: CLContext) : CLMem = {
    checkCLError{ b =>
      CL10.clCreateBuffer(context, flags, data, b)
    }
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMemInt(data : Array[Int], flags : Long)(implicit context: CLContext) : CLMem = {
    val b = BufferUtils.createIntBuffer(data.length).put(data)
    b.rewind
    createCLMemInt(b, flags)
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMemInt(data : Array[Int], alignment : Int, padding : Int, flags : Long)(implicit context: CLContext) : CLMem = {
    val b = BufferUtils.createIntBuffer( alignedSize(data.length, alignment) ).put(data)
    while(b.hasRemaining) {
      b.put(padding)
    }
    b.rewind

    createCLMemInt(b, flags)
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMemInt(data : Seq[Int], flags : Long)(implicit context: CLContext) : CLMem = {
    val b = BufferUtils.createIntBuffer(data.size)
    data.foreach(b.put)
    b.rewind
    createCLMemInt(b, flags)
  }

  /**
    * @group clCreateBuffer
    */
  def createCLMemInt(data : Seq[Int], alignment : Int, padding : Int, flags : Long)(implicit context: CLContext) : CLMem = {
    val b = BufferUtils.createIntBuffer( alignedSize(data.size, alignment) )
    data.foreach(b.put)
    while(b.hasRemaining) {
      b.put(padding)
    }
    b.rewind

    createCLMemInt(b, flags)
  }

  def getCLEventsFrom(x : PointerBuffer)(implicit queue: CLCommandQueue) : IndexedSeq[CLEvent] = {
    val size = x.position + 1
    val events = (0 until size).map(i => queue.getCLEvent(x.get(i)))
    // If any handle in the buffer does not resolve to an event of this queue, the whole lookup is
    // rejected rather than returning a partial sequence.
    if(events.find( _ == null).nonEmpty) {
      throw new IllegalArgumentException("the argument of PointerBuffer has invalid value.")
    }
    events
  }

  /**
   * Encodes OpenCL booleans as 1 for true and 0 for false.
   */
  @inline def toCLBool(x : Boolean): Int = {
    x match {
      case true => 1
      case false => 0
    }
  }

  /**
   * The release runs after body whether it returns or throws, and body's result is passed through.
   */
  def autoRelease[A](x0 : AutoRelease[_])(body : => A) : A = {
    try {
      body
    } finally {
      x0.release()
    }
  }

  def autoRelease[A](x0 : AutoRelease[_], x1 : AutoRelease[_])(body : => A) : A = {
    try {
      body
    } finally {
      // Objects are released in argument order.
      x0.release()
      x1.release()
    }
  }

  def autoRelease[A](x0 : AutoRelease[_], x1 : AutoRelease[_], x2 : AutoRelease[_])(body : => A) : A = {
    try {
      body
    } finally {
      x0.release()
      x1.release()
      x2.release()
    }
  }
}
