package com.dalvera.graph.layout.force

import java.nio.FloatBuffer

import com.dalvera.lwjgl.opencl.{AutoRelease, createCLMem, toCLContextEx, toCLDeviceEx, toCLMemEx}
import org.lwjgl.BufferUtils
import org.lwjgl.opencl.CL10._
import org.lwjgl.opencl.{CLCommandQueue, CLContext, CLMem}

/**
  * The OpenCL memory objects containing the node data.
  */
sealed trait CLNodeInputMem {
  def x: CLMem
  def y: CLMem
  def radius: CLMem
  def weight: CLMem
  def partId: CLMem

  /**
   * Releases each of the five objects once per call. This trait keeps no flag against a repeated
   * call.
   */
  def release(): Unit = {
    List(x, y, radius, weight, partId).foreach(toCLMemEx(_).release())
  }
}

object CLNodeInputMem {
  def apply(_x: CLMem, _y: CLMem, _radius: CLMem, _weight: CLMem, _partId: CLMem): CLNodeInputMem = new CLNodeInputMem {
    override val x: CLMem = _x
    override val y: CLMem = _y
    override val radius: CLMem = _radius
    override val weight: CLMem = _weight
    override val partId: CLMem = _partId
  }
}

/**
 * Adds the acceleration output to the five inputs. The inherited release() frees only the five
 * inputs, never accel.
 */
final case class CLNodeMem(x: CLMem, y: CLMem, radius: CLMem, weight: CLMem, partId: CLMem, accel: CLMem)
  extends CLNodeInputMem {

  def this(nim: CLNodeInputMem, accel: CLMem) {
    this(nim.x, nim.y, nim.radius, nim.weight, nim.partId, accel)
  }
}

/**
  * Contains OpenCL buffers for the node inputs as well as an output buffer for the acceleration.
  * <p>
  * The OpenCL buffers are maintained in host accessible memory as well as OpenCL device memory for non host unified
  * devices.
  */
sealed trait CLLayoutNodeData extends AutoRelease[CLLayoutNodeData] {

  /**
    * The OpenCL memory objects for the node data.
    */
  def clMem: CLNodeMem

  /**
    * The number of nodes the buffer can hold.
    */
  def size: Int

  /**
    * Returns `true` if the contained nodes belong to multiple partitions.
    */
  def isMultiPart: Boolean

  /**
    * The number of nodes the buffer actually contains.
    */
  def nodeCount: Int

  /**
    * The context this buffer belongs to.
    */
  def clContext: CLContext

  /**
    * The drag force applied to nodes.
    */
  def dragWeight: FloatBuffer

  /**
    * Test if the buffers size is big enough to contain `nodeCount` nodes
    */
  def enoughCapacity(nodeCount: Int): Boolean

  /**
   * Every mutator returns the receiver so calls can be chained.
   */
  def writeNodeData[ID, NODE <: ForceLayoutNode[ID]](
    adapter: ForceLayoutAdapter[ID, NODE])(implicit queue: CLCommandQueue): CLLayoutNodeData

  def writeNodeData(nodeData: LayoutNodeData)(implicit queue: CLCommandQueue): CLLayoutNodeData

  def enqueueCopyNodeDataToDeviceIfRequired()(implicit queue: CLCommandQueue): CLLayoutNodeData

  def writePosition(x: FloatBuffer, y: FloatBuffer)(implicit queue: CLCommandQueue): CLLayoutNodeData

  def enqueueCopyPositionToDeviceIfRequired()(implicit queue: CLCommandQueue): CLLayoutNodeData

  def zeroAccels()(implicit queue: CLCommandQueue): CLLayoutNodeData

  def readAccelsTo(dest: FloatBuffer)(implicit queue: CLCommandQueue): CLLayoutNodeData

  /**
    * Accumulate the node's acceleration stored in the internal buffer to `dest`.
    */
  def addAccelsTo(dest: FloatBuffer)(implicit queue: CLCommandQueue): CLLayoutNodeData

}

object CLLayoutNodeData {

  /**
   * Zero nodes gives the shared Empty with no OpenCL allocation. Otherwise capacity is
   * CLNodeNodeForce.bufferSize(nodeCount), not nodeCount itself.
   */
  def apply(nodeCount: Int)(implicit clContext: CLContext): CLLayoutNodeData = {
    require(nodeCount >= 0.0f)
    if (nodeCount == 0) {
      empty
    } else {
      new Impl(CLNodeNodeForce.bufferSize(nodeCount))
    }
  }

  /**
   * Allocates on the queue's context, fills the host buffers, then enqueues the device copy.
   * Positions are not written, so writePosition must follow.
   */
  def apply(nodeData: LayoutNodeData)(implicit queue: CLCommandQueue): CLLayoutNodeData = {
    val data = CLLayoutNodeData(nodeData.nodeCount)(queue.getParent)
    data.writeNodeData(nodeData)
    data.enqueueCopyNodeDataToDeviceIfRequired()

    data
  }

  def empty: CLLayoutNodeData = Empty

  /**
   * clMem and clContext throw IllegalStateException here. Every other operation returns this, and
   * release does nothing.
   */
  private object Empty extends CLLayoutNodeData {
    override val size = 0
    override val nodeCount = 0

    override def clMem = throw new IllegalStateException()

    override def clContext = throw new IllegalStateException()

    override val dragWeight = BufferUtils.createFloatBuffer(0)

    override def isMultiPart = false

    /**
     * True only for counts of zero or below.
     */
    override def enoughCapacity(nodeCount: Int) = nodeCount <= 0

    override def zeroAccels()(implicit queue: CLCommandQueue) = this

    override def addAccelsTo(dest: FloatBuffer)(implicit queue: CLCommandQueue) = this

    override def readAccelsTo(dest: FloatBuffer)(implicit queue: CLCommandQueue) = this

    override def writeNodeData[ID, NODE <: ForceLayoutNode[ID]](adapter: ForceLayoutAdapter[ID, NODE])(implicit queue: CLCommandQueue) = this

    override def writeNodeData(nodeData: LayoutNodeData)(implicit queue: CLCommandQueue) = this

    override def writePosition(x: FloatBuffer, y: FloatBuffer)(implicit queue: CLCommandQueue) = this

    override def enqueueCopyPositionToDeviceIfRequired()(implicit queue: CLCommandQueue) = this

    override def enqueueCopyNodeDataToDeviceIfRequired()(implicit queue: CLCommandQueue) = this

    override def content = this

    override def isValid = false

    override def release(): Unit = {}
  }

  /**
    * @param size The number of nodes this buffer will be able to hold.
    */
  private final class Impl(val size: Int)(implicit val clContext: CLContext) extends CLLayoutNodeData {

    // With one device, deviceHead alone decides whether separate device buffers are allocated.
    require(clContext.getInfoDevices.size() == 1, "context should have one attached device.")

    /** Buffer for the nodes acceleration. Always on host accessible memory */
    private val accelHost = createCLMem(inBytes(2 * size), CL_MEM_READ_WRITE | CL_MEM_ALLOC_HOST_PTR)

    /*
     *  Host accessible buffers for the node data. These are the source for copy operations into
     *  the device memory.
     */
    private val xHost = createCLMem(inBytes(size), CL_MEM_READ_ONLY | CL_MEM_ALLOC_HOST_PTR)
    private val yHost = createCLMem(inBytes(size), CL_MEM_READ_ONLY | CL_MEM_ALLOC_HOST_PTR)
    private val radiusHost = createCLMem(inBytes(size), CL_MEM_READ_ONLY | CL_MEM_ALLOC_HOST_PTR)
    private val weightHost = createCLMem(inBytes(size), CL_MEM_READ_ONLY | CL_MEM_ALLOC_HOST_PTR)
    private val partIdHost = createCLMem(inBytes(size), CL_MEM_READ_ONLY | CL_MEM_ALLOC_HOST_PTR)

    /* device buffer (if the device does not share the main memory with the host). */
    private val deviceInputMem = if (clContext.deviceHead.isHostUnifiedMemory) {
      None
    } else {
      // allocate buffers on device
      val xDev = createCLMem(inBytes(size), CL_MEM_READ_ONLY)
      val yDev = createCLMem(inBytes(size), CL_MEM_READ_ONLY)
      val radiusDev = createCLMem(inBytes(size), CL_MEM_READ_ONLY)
      val weightDev = createCLMem(inBytes(size), CL_MEM_READ_ONLY)
      val partIdDev = createCLMem(inBytes(size), CL_MEM_READ_ONLY)

      Some(CLNodeInputMem(xDev, yDev, radiusDev, weightDev, partIdDev))
    }

    private var _isValid = true

    private var _containedNodeCount = 0

    private var _isMultiPart = false

    override val dragWeight = BufferUtils.createFloatBuffer(size)

    override def nodeCount = _containedNodeCount

    /**
     * Four bytes per element, matching float and int. For example, size 1024 gives 4096 bytes, and
     * accelHost gets 8192.
     */
    @inline private def inBytes(elems: Int) = elems * 4

    /**
     * Synchronized with a validity flag, so a second call frees nothing.
     */
    def release(): Unit = synchronized {
      if (isValid) {
        List(xHost, yHost, radiusHost, weightHost, partIdHost, accelHost).foreach(toCLMemEx(_).release())
        deviceInputMem.foreach(_.release())
        _isValid = false
      }
    }

    /**
     * Builds a new CLNodeMem on each call, wrapping the same memory objects. With a separate
     * device, the kernels see the device copies.
     */
    def clMem = deviceInputMem match {
      case Some(mem) => new CLNodeMem(mem, accelHost)
      case None => new CLNodeMem(xHost, yHost, radiusHost, weightHost, partIdHost, accelHost)
    }

    override def content = this

    override def isValid = _isValid

    override def isMultiPart = _isMultiPart

    /**
      * Test if the buffers size is big enough to contain `nodeCount` nodes
      */
    override def enoughCapacity(nodeCount: Int) = CLNodeEdgeForce.nodeBufferSize(nodeCount) <= this.size

    /**
      * Writes the node data in `adapter` to the buffer (host accessible part only) and stores the `adapter`'s node count.
      */
    override def writeNodeData[ID, NODE <: ForceLayoutNode[ID]](adapter: ForceLayoutAdapter[ID, NODE])(implicit queue: CLCommandQueue) = synchronized {
      // Capacity never grows. An adapter larger than size fails with IllegalArgumentException.
      val sizeReq = CLNodeEdgeForce.nodeBufferSize(adapter.nodeCount)
      require(sizeReq <= size)

      // Blocking maps, so the mapped bytes are usable at once. The unmaps are only enqueued.
      val r = toCLMemEx(radiusHost).enqueueMap(true, CL_MAP_WRITE, 0, inBytes(sizeReq))
      val w = toCLMemEx(weightHost).enqueueMap(true, CL_MAP_WRITE, 0, inBytes(sizeReq))

      adapter match {
        case multiPartFla: MultiPartForceLayoutAdapter[ID, NODE] if multiPartFla.partCount > 1 =>
          // partId is mapped and filled only when there is more than one part.
          val p = toCLMemEx(partIdHost).enqueueMap(true, CL_MAP_WRITE, 0, inBytes(sizeReq))
          LayoutNodeData.storeNodeData(multiPartFla, r.asFloatBuffer(), w.asFloatBuffer(), dragWeight, p.asIntBuffer())
          toCLMemEx(partIdHost).enqueueUnmap(p)
          _isMultiPart = multiPartFla.partCount > 1
        case _ =>
          LayoutNodeData.storeNodeData(adapter, r.asFloatBuffer(), w.asFloatBuffer(), dragWeight)
          _isMultiPart = false
      }
      toCLMemEx(radiusHost).enqueueUnmap(r)
      toCLMemEx(weightHost).enqueueUnmap(w)

      // Stored last. Later copies, position writes and accel reads all size themselves from this
      // count.
      _containedNodeCount = adapter.nodeCount
      this
    }

    /**
      * Writes the node data in `nodeData` to the buffer (host accessible part only) and stores the `nodeData`'s node count.
      */
    override def writeNodeData(nodeData: LayoutNodeData)(implicit queue: CLCommandQueue) = synchronized {
      val sizeReq = CLNodeEdgeForce.nodeBufferSize(nodeData.nodeCount)
      require(sizeReq <= size)
      _containedNodeCount = nodeData.nodeCount

      // TODO test if enqueue unmap is better than enqueue write for the specific device/os
      nodeData.radius.rewind().limit(sizeReq)
      nodeData.weight.rewind().limit(sizeReq)
      nodeData.dragWeight.rewind().limit(sizeReq)
      nodeData.partId.rewind().limit(sizeReq)

      toCLMemEx(radiusHost).enqueueWriteFloat(true, 0, nodeData.radius)
      toCLMemEx(weightHost).enqueueWriteFloat(true, 0, nodeData.weight)

      // dragWeight stays on the host and is never copied to the device here. Its limit is set to
      // sizeReq before the copy.
      dragWeight.rewind().limit(sizeReq)
      dragWeight.put(nodeData.dragWeight)

      // partId is uploaded only for multi-part data. Otherwise its buffer keeps old contents, so
      // readers must check isMultiPart.
      if (nodeData.isMultiPart) {
        toCLMemEx(partIdHost).enqueueWriteInt(true, 0, nodeData.partId)
      }
      _isMultiPart = nodeData.isMultiPart
      this
    }

    /**
      * Copies the host buffer content to the OpenCL device memory for devices having distinct host memory.
      *
      * Does nothing for devices sharing the main memory with the host.
      */
    override def enqueueCopyNodeDataToDeviceIfRequired()(implicit queue: CLCommandQueue) = synchronized {
      deviceInputMem.foreach(devMem => {
        // Copies the padded length, 4 * nodeBufferSize(nodeCount) bytes, not just the filled
        // nodes. It reads the host buffers, so it must follow writeNodeData.
        val bytesReq = inBytes(CLNodeEdgeForce.nodeBufferSize(_containedNodeCount))
        toCLMemEx(radiusHost).enqueueCopyTo(devMem.radius, 0, 0, bytesReq)
        toCLMemEx(weightHost).enqueueCopyTo(devMem.weight, 0, 0, bytesReq)

        if (isMultiPart) {
          toCLMemEx(partIdHost).enqueueCopyTo(devMem.partId, 0, 0, bytesReq)
        }
      })

      this
    }

    /**
      * Copies the `x` and `y` position into the Opencl buffer.
      */
    override def writePosition(x: FloatBuffer, y: FloatBuffer)(implicit queue: CLCommandQueue) = synchronized {
      // Padding between the node count and sizeReq is zeroed in the caller's x and y before
      // upload. For example, if nodeBufferSize(10) were 16, slots 10 to 15 become 0.0f.
      val sizeReq = CLNodeEdgeForce.nodeBufferSize(_containedNodeCount)
      require(x.capacity() >= sizeReq && y.capacity() >= sizeReq)

      // clear extra buffer space (if any)
      x.limit(sizeReq).position(_containedNodeCount)
      BufferUtil.fillBuffer(x, 0.0f)
      y.limit(sizeReq).position(_containedNodeCount)
      BufferUtil.fillBuffer(y, 0.0f)

      // Rewind keeps the limit at sizeReq, so each write sends exactly sizeReq floats, padding
      // included.
      x.rewind()
      y.rewind()

      toCLMemEx(xHost).enqueueWriteFloat(true, 0, x)
      toCLMemEx(yHost).enqueueWriteFloat(true, 0, y)

      this
    }

    /**
      * Copy the host buffer content to the OpenCL device memory for devices having distinct host memory.
      *
      * Does nothing for devices sharing the main memory with the host.
      */
    override def enqueueCopyPositionToDeviceIfRequired()(implicit queue: CLCommandQueue) = synchronized {
      deviceInputMem.foreach(devMem => {
        val bytesReq = inBytes(CLNodeEdgeForce.nodeBufferSize(_containedNodeCount))
        toCLMemEx(xHost).enqueueCopyTo(devMem.x, 0, 0, bytesReq)
        toCLMemEx(yHost).enqueueCopyTo(devMem.y, 0, 0, bytesReq)
      })

      this
    }

    /**
      * Reset the content of the acceleration buffer to zero.
      */
    override def zeroAccels()(implicit queue: CLCommandQueue): Impl = synchronized {
      // Clears only the 2 * nodeCount floats in use, not the padded tail.
      val b = toCLMemEx(accelHost).enqueueMap(true, CL_MAP_WRITE, 0, inBytes(_containedNodeCount * 2))
      BufferUtils.zeroBuffer(b)
      toCLMemEx(accelHost).enqueueUnmap(b)
      this
    }

    /**
      * Blocking read of the nodes acceleration stored in the Opencl buffer to `dest`.
      *
      * The `dest` must be big enough to hold the acceleration value for all nodes (two float values per node).
      */
    override def readAccelsTo(dest: FloatBuffer)(implicit queue: CLCommandQueue) = synchronized {
      // Two floats per node, for example 10 nodes read 20 floats. dest's limit is set to that
      // length.
      val sizeReq = _containedNodeCount * 2
      require(dest.capacity() >= sizeReq)

      dest.rewind().limit(sizeReq)
      toCLMemEx(accelHost).enqueueReadFloat(true, 0, dest)
      this
    }

    /**
      * Accumulate the nodes acceleration stored in the internal buffer to `dest`.
      *
      * The `dest` must be big enough to hold the acceleration value for all nodes (two float values per node).
      */
    override def addAccelsTo(dest: FloatBuffer)(implicit queue: CLCommandQueue) = synchronized {
      val sizeReq = _containedNodeCount * 2
      require(dest.capacity() >= sizeReq)

      // Absolute get and put leave dest's position unchanged, but they check against its limit, so
      // dest's limit must reach sizeReq.
      val b = toCLMemEx(accelHost).enqueueMap(true, CL_MAP_READ, 0, inBytes(sizeReq))
      val fb = b.asFloatBuffer()

      var i = 0
      while (i < sizeReq) {
        dest.put(i, dest.get(i) + fb.get(i))
        i += 1
      }

      toCLMemEx(accelHost).enqueueUnmap(b)

      this
    }

  }

}
