/*
 * Holds a graph's edges in OpenCL buffers: an offset buffer sized from the node count, and
 * neighbour and weight buffers sized from the sum of degrees. A caller creates an instance with
 * enough capacity, fills its host-allocated buffers with writeEdgeData, and then calls
 * enqueueCopyToDeviceIfRequired before handing clMem to kernels. The data for writeEdgeData comes
 * either from a GraphAdapter through LayoutEdgeData.store or from a LayoutEdgeData that is already
 * built. On a device with host-unified memory the host buffers are handed out directly and the
 * copy does nothing. Empty stands for zero nodes and zero edges and owns no OpenCL memory.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.adapter.{GraphAdapter, NodeAdapter}
import com.dalvera.lwjgl.opencl._
import org.lwjgl.opencl._
import org.lwjgl.opencl.CL10._

sealed trait CLLayoutEdgeData extends AutoRelease[CLLayoutEdgeData] {
  def clMem: CLEdgeMem
  def offsetSize: Int
  def edgeSize: Int
  def nodeCount: Int
  def edgeCount: Int
  def clContext: CLContext
  def enoughCapacity(reader: GraphAdapter[_, _]): Boolean
  def enoughCapacity(edgeData: LayoutEdgeData): Boolean
  def writeEdgeData[ID, NODE <: NodeAdapter[ID]](reader: GraphAdapter[ID, NODE], edgeWeighter: Float => Float)(implicit queue: CLCommandQueue): CLLayoutEdgeData
  def writeEdgeData(edgeData: LayoutEdgeData)(implicit queue: CLCommandQueue): CLLayoutEdgeData
  def enqueueCopyToDeviceIfRequired()(implicit queue: CLCommandQueue): CLLayoutEdgeData
}

object CLLayoutEdgeData {

  /**
   * Negative counts fail the require. When both counts are zero, the shared Empty is returned and
   * nothing is allocated. Otherwise each count is raised to at least 1 so no buffer is zero-sized;
   * for example, 5 nodes and 0 edges still allocate edge buffers sized for one entry.
   */
  def apply(nodeCount: Int, edgeCount2: Int)(implicit clContext: CLContext): CLLayoutEdgeData = {
    require (nodeCount >= 0 && edgeCount2 >= 0)
    if (nodeCount == 0 && edgeCount2 == 0) empty
    else new Impl(CLEdgeForce.offsetBufferSize(math.max(1, nodeCount)),
      CLEdgeForce.edgeBufferSize(math.max(1, edgeCount2)))
  }

  /**
   * Sizes the buffers exactly to the data, takes the context from the queue's parent, writes the
   * data and enqueues the device copy, so the result is ready for use.
   */
  def apply(edgeData: LayoutEdgeData)(implicit queue: CLCommandQueue): CLLayoutEdgeData = {
    val data = apply(edgeData.nodeCount, edgeData.edgeCount2)(queue.getParent)
    data.writeEdgeData(edgeData)
    data.enqueueCopyToDeviceIfRequired()
    data
  }

  def empty: CLLayoutEdgeData = Empty

  /**
   * Its capacity checks always return false, so a caller that tests capacity goes on to allocate a
   * real Impl. Writes return Empty unchanged, and clMem and clContext throw IllegalStateException.
   */
  private object Empty extends CLLayoutEdgeData {

    override val offsetSize: Int = 0
    override val edgeSize: Int = 0
    override val nodeCount: Int = 0
    override val edgeCount: Int = 0

    override def clMem = throw new IllegalStateException
    override def clContext = throw new IllegalStateException

    override def enoughCapacity(reader: GraphAdapter[_, _]): Boolean = false
    override def enoughCapacity(edgeData: LayoutEdgeData): Boolean = false

    override def writeEdgeData[ID, NODE <: NodeAdapter[ID]](reader: GraphAdapter[ID, NODE], edgeWeighter: (Float) => Float)(implicit queue: CLCommandQueue) = this
    override def writeEdgeData(edgeData: LayoutEdgeData)(implicit queue: CLCommandQueue) = this

    override def enqueueCopyToDeviceIfRequired()(implicit queue: CLCommandQueue) = this

    override def content = this
    override def isValid: Boolean = false
    override def release(): Unit = {}
  }

  /**
   * offsetSize and edgeSize count 4-byte elements, not bytes.
   */
  private final class Impl(override val offsetSize: Int, override val edgeSize: Int)(implicit val clContext: CLContext) extends CLLayoutEdgeData {

    // deviceHead is read to decide on unified memory, so the context must carry exactly one
    // device; otherwise construction throws IllegalArgumentException.
    require (clContext.getInfoDevices.size() == 1, "context should have one attached device.")

    /**
     * The host buffers are allocated with CL_MEM_ALLOC_HOST_PTR so writeEdgeData can map them for
     * writing.
     */
    private val offsetHost =
      createCLMem(inBytes(offsetSize), CL_MEM_READ_ONLY | CL_MEM_ALLOC_HOST_PTR)
    private val neighborHost =
      createCLMem(inBytes(edgeSize), CL_MEM_READ_ONLY | CL_MEM_ALLOC_HOST_PTR)
    private val weightHost =
      createCLMem(inBytes(edgeSize), CL_MEM_READ_ONLY | CL_MEM_ALLOC_HOST_PTR)

    // If the device has unified memory with the host system, then use host allocated memory directly.
    private val deviceMem =
      if (clContext.deviceHead.isHostUnifiedMemory) None
      else {
        val offsetDev = createCLMem(inBytes(offsetSize), CL_MEM_READ_ONLY)
        val neighborDev = createCLMem(inBytes(edgeSize), CL_MEM_READ_ONLY)
        val weightDev = createCLMem(inBytes(edgeSize), CL_MEM_READ_ONLY)
        Some(CLEdgeMem(offsetDev, neighborDev, weightDev))
      }

    private var _isValid = true

    /**
     * These record the counts last written, so the device copy transfers only that prefix instead
     * of the whole capacity.
     */
    private var _containedNodeCount: Int = 0
    private var _containedEdgeCount: Int = 0

    /**
     * Every element is an int or a float of 4 bytes; for example, 10 offsets take 40 bytes.
     */
    @inline private def inBytes(elems: Int) = elems * 4

    /**
     * When there is no device memory, each call wraps the host buffers in a new CLEdgeMem.
     */
    override def clMem = deviceMem.getOrElse(CLEdgeMem(offsetHost, neighborHost, weightHost))

    override def content = this
    override def isValid = _isValid
    override def nodeCount = _containedNodeCount
    override def edgeCount = _containedEdgeCount

    override def enoughCapacity(adapter: GraphAdapter[_, _]): Boolean =
      enoughCapacity(adapter.nodeCount, adapter.sumOfDegrees)
    override def enoughCapacity(edgeData: LayoutEdgeData): Boolean =
      enoughCapacity(edgeData.nodeCount, edgeData.edgeCount2)

    private def enoughCapacity(nodeCount: Int, edgeCount2: Int): Boolean = {
      val offsetSizeReq = CLNodeEdgeForce.offsetBufferSize(nodeCount)
      val edgeSizeReq = CLNodeEdgeForce.edgeBufferSize(edgeCount2)
      offsetSizeReq <= offsetSize && edgeSizeReq <= edgeSize
    }

    /**
     * Throws IllegalArgumentException when the adapter needs more room than was allocated. It maps
     * only the required prefix of each host buffer, and the blocking maps ensure the memory is
     * ready before store fills it.
     */
    override def writeEdgeData[ID, NODE <: NodeAdapter[ID]](adapter: GraphAdapter[ID, NODE], edgeWeighter: Float => Float)(implicit queue: CLCommandQueue) = {
      this.synchronized {
        val offsetSizeReq = CLNodeEdgeForce.offsetBufferSize(adapter.nodeCount)
        val edgeSizeReq = CLNodeEdgeForce.edgeBufferSize(adapter.sumOfDegrees)
        require(offsetSizeReq <= offsetSize && edgeSizeReq <= edgeSize)

        val o = offsetHost.enqueueMap(blocking = true, CL_MAP_WRITE, 0, inBytes(offsetSizeReq))
        val n = neighborHost.enqueueMap(blocking = true, CL_MAP_WRITE, 0, inBytes(edgeSizeReq))
        val w = weightHost.enqueueMap(blocking = true, CL_MAP_WRITE, 0, inBytes(edgeSizeReq))

        _containedNodeCount = adapter.nodeCount
        // edgeCount takes the count returned by store, not sumOfDegrees.
        _containedEdgeCount = LayoutEdgeData.store(adapter, edgeWeighter, o.asIntBuffer, n.asIntBuffer, w.asFloatBuffer)
        offsetHost.enqueueUnmap(o)
        neighborHost.enqueueUnmap(n)
        weightHost.enqueueUnmap(w)

        this
      }
    }

    /**
     * Rewinding and limiting the caller's buffers makes each blocking write send exactly the
     * required elements, starting at element zero. As a side effect it leaves those buffers'
     * positions and limits changed.
     */
    override def writeEdgeData(edgeData: LayoutEdgeData)(implicit queue: CLCommandQueue) = {
      this.synchronized {
        val offsetSizeReq = CLNodeEdgeForce.offsetBufferSize(edgeData.nodeCount)
        val edgeSizeReq = CLNodeEdgeForce.edgeBufferSize(edgeData.edgeCount2)
        require(offsetSizeReq <= offsetSize && edgeSizeReq <= edgeSize)

        _containedNodeCount = edgeData.nodeCount
        _containedEdgeCount = edgeData.edgeCount2

        edgeData.offsets.rewind().limit(offsetSizeReq)
        edgeData.neighbors.rewind().limit(edgeSizeReq)
        edgeData.weights.rewind().limit(edgeSizeReq)

        offsetHost.enqueueWriteInt(blocking = true, 0, edgeData.offsets)
        neighborHost.enqueueWriteInt(blocking = true, 0, edgeData.neighbors)
        weightHost.enqueueWriteFloat(blocking = true, 0, edgeData.weights)

        this
      }
    }

    /**
     * This must follow a writeEdgeData, since it copies only the sizes recorded by the last write.
     * With unified memory deviceMem is None and nothing is enqueued.
     */
    override def enqueueCopyToDeviceIfRequired()(implicit queue: CLCommandQueue) = this.synchronized {
      deviceMem.foreach {
        case CLEdgeMem(offsetDev, neighborDev, weightDev) =>
          val offsetBytes = inBytes(CLNodeEdgeForce.offsetBufferSize(_containedNodeCount))
          val edgeBytes = inBytes(CLNodeEdgeForce.edgeBufferSize(_containedEdgeCount))
          offsetHost.enqueueCopyTo(offsetDev, 0, 0, offsetBytes)
          neighborHost.enqueueCopyTo(neighborDev, 0, 0, edgeBytes)
          weightHost.enqueueCopyTo(weightDev, 0, 0, edgeBytes)
      }
      this
    }

    /**
     * _isValid makes a second release do nothing, so the buffers are never released twice through
     * this method.
     */
    override def release() = this.synchronized {
      if (isValid) {
        List(offsetHost, neighborHost, weightHost) foreach (_.release())
        deviceMem.foreach(_.release())
        _isValid = false
      }
    }
  }

}

/**
 * Groups the three buffers a kernel reads; release frees all three.
 */
final case class CLEdgeMem(offset: CLMem, neighbor: CLMem, weight: CLMem) {

  def release(): Unit =
    List(offset, neighbor, weight) foreach { _.release() }
}
