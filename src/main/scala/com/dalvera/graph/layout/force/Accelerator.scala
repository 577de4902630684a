/*
 * Picks and wraps the backend that computes per-node accelerations for a force-directed layout,
 * either on an OpenCL device or on the CPU. Accelerator.apply chooses the OpenCL implementation
 * when the device has a CL context, and the CPU one otherwise. Callers set the tuning parameters,
 * call setGraph to store node and edge data (reusing storage when capacity allows), and then call
 * compute with current positions to fill the acceleration buffer. The OpenCL path uses three
 * command queues, one each for blocking host writes, memory copies and kernels, and a marker makes
 * the kernels wait for pending copies.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.util.Vector2d
import com.dalvera.lwjgl.opencl._
import org.lwjgl.BufferUtils
import java.nio.FloatBuffer
import org.lwjgl.opencl.{CLCommandQueue, CLContext, CLDevice, CLEvent}

protected trait Accelerator[ID, NODE <: ForceLayoutNode[ID]] extends AutoRelease[Accelerator[ID, NODE]] {
  var layoutModel: LayoutModel
  var scale: Float
  var gravity: Gravity
  var noOverlap: Boolean
  var multiPartOption: Option[MultiPartLayoutOption]
  def device: Device
  def nodeCount: Int

  def setGraph (adapter: ForceLayoutAdapter[ID, NODE], edgeWeighter: Float => Float): Unit
  def graph: ForceLayoutAdapter[ID, NODE]
  def compute (x: FloatBuffer, y: FloatBuffer, v0: Array[Float], center: Int => Vector2d, accel: FloatBuffer): Unit

  /**
   * Copies all five tunable parameters from source and returns this, so a replacement accelerator
   * keeps the same settings; graph data is not copied, so setGraph must still be called on the
   * result.
   */
  def loadParametersFrom(source: Accelerator[ID, NODE]): Accelerator[ID, NODE] = {
    layoutModel = source.layoutModel
    scale = source.scale
    gravity = source.gravity
    noOverlap = source.noOverlap
    multiPartOption = source.multiPartOption
    this
  }
}

object Accelerator {
  def prepare (): Unit = CLAccelerator.prepare()
  def clear (): Unit = CLAccelerator.clear()
  def disableOptimization (): Unit = CLAccelerator.disableOptimization()

  /**
   * The choice depends only on whether a CL context exists; CLImpl also requires clDevice, so a
   * device with a context but no CL device fails that require.
   */
  def apply[ID, NODE <: ForceLayoutNode[ID]] (device: Device): Accelerator[ID, NODE] = device.clContext match {
    case Some(_) => CLAccelerator[ID, NODE](device)
    case None => new NoCLImpl[ID, NODE](device)
  }

  private final class NoCLImpl[ID, NODE <: ForceLayoutNode[ID]] (val device: Device) extends Accelerator[ID, NODE] {
    // apply only reaches this class when clContext is None.
    require(device.isNonCL)

    override var layoutModel: LayoutModel = LayoutModelManager.default
    override var scale: Float = 1.0f
    override var gravity: Gravity = Gravity.zero
    override var noOverlap: Boolean = false
    override var multiPartOption: Option[MultiPartLayoutOption] = None

    private var _edgeWeighter: Float => Float = identity
    private var _layoutData = LayoutData.empty
    override def nodeCount: Int = _layoutData.nodes.nodeCount

    private var adapter: ForceLayoutAdapter[ID, NODE] = ForceLayoutAdapter.empty

    private var _isValid = true

    override def content = this
    override def isValid: Boolean = _isValid
    /**
     * Holds no native resources, so release only clears the flag.
     */
    override def release(): Unit = _isValid = false

    override def graph: ForceLayoutAdapter[ID, NODE] = adapter

    /**
     * Storage is kept when enoughCapacity says it fits and is allocated fresh otherwise; edge
     * capacity follows sumOfDegrees, so a triangle of 3 nodes needs room for 6 edge entries.
     */
    override def setGraph (adapter: ForceLayoutAdapter[ID, NODE], edgeWeighter: Float => Float): Unit = {
      val nodeCount: Int = adapter.nodeCount
      val edgeCount = adapter.sumOfDegrees

      var nodes = _layoutData.nodes
      var edges = _layoutData.edges

      if (!nodes.enoughCapacity(nodeCount)) {
        nodes = LayoutNodeData.allocate(nodeCount)
      }

      if (!edges.enoughCapacity(nodeCount, edgeCount)) {
        edges = LayoutEdgeData.allocate(nodeCount, edgeCount)
      }

      nodes.store(adapter)
      edges.store(adapter, edgeWeighter)

      _layoutData = LayoutData(nodes, edges)
      this.adapter = adapter
    }

    /**
     * multiPartOption is passed only as a flag, so its contents do not affect the CPU computation
     * here.
     */
    override def compute (x: FloatBuffer, y: FloatBuffer, v0: Array[Float], center: Int => Vector2d, accel: FloatBuffer): Unit =
      NoCLAccelerator.compute(layoutModel.force, scale, gravity, noOverlap,
        multiPartOption.isDefined, _layoutData, x, y, v0, center, accel)
  }
}

final case class CLBuffer (nodeData: CLLayoutNodeData, edgeData: CLLayoutEdgeData)

protected object CLAccelerator {
  def prepare (): Unit = CLNodeEdgeForce.prepare
  def clear (): Unit = CLNodeEdgeForce.clear
  def disableOptimization (): Unit = CLNodeEdgeForce.disableOptimization

  def apply[ID, NODE <: ForceLayoutNode[ID]] (device: Device): Accelerator[ID, NODE] = new CLImpl[ID, NODE](device)

  private final case class CLLayoutData (node: CLLayoutNodeData, edge: CLLayoutEdgeData) {
    def release(): Unit = {
      node.release()
      edge.release()
    }
  }

  private object CLLayoutData {
    /**
     * Gives clLayoutData a value before the first setGraph, so nodeCount and release have
     * something to act on.
     */
    val empty = new CLLayoutData(CLLayoutNodeData.empty, CLLayoutEdgeData.empty)
  }

  private final class CLImpl[ID, NODE <: ForceLayoutNode[ID]] (val device: Device) extends Accelerator[ID, NODE] {
    require(device.clContext.isDefined && device.clDevice.isDefined)

    private var _isValid = true

    /**
     * All three queues come from the same context and device, so events from one can be waited on
     * by another, as compute does.
     */
    private val clKernelQueue: CLCommandQueue = clDevice.createCommandQueue()(device.clContext.get)
    private val clMemQueue: CLCommandQueue = clDevice.createCommandQueue()(device.clContext.get)
    private val clBlockQueue: CLCommandQueue = clDevice.createCommandQueue()(device.clContext.get)

    private var clLayoutData = CLLayoutData.empty

    private var _edgeWeighter: Float => Float = identity

    private implicit def clContext: CLContext = device.clContext.get
    private def clDevice: CLDevice = device.clDevice.get

    override def nodeCount: Int = clLayoutData.node.nodeCount

    override var layoutModel: LayoutModel = SpringElectricModel
    override var scale: Float = 1.0f
    override var gravity: Gravity = Gravity.zero
    override var noOverlap: Boolean = false
    override var multiPartOption: Option[MultiPartLayoutOption] = None

    private var adapter: ForceLayoutAdapter[ID, NODE] = ForceLayoutAdapter.empty

    override def content = this
    override def isValid: Boolean = _isValid

    /**
     * Guarded by _isValid, so a second call does nothing and never releases the queues twice.
     */
    override def release(): Unit = if (_isValid) {
      clLayoutData.release()
      clKernelQueue.release()
      clMemQueue.release()
      clBlockQueue.release()

      _isValid = false
    }

    override def graph: ForceLayoutAdapter[ID, NODE] = adapter

    /**
     * Unlike the CPU path, a buffer that is too small is released before it is replaced. Data is
     * written on the blocking queue, and the copy to the device goes on the memory queue.
     */
    override def setGraph (adapter: ForceLayoutAdapter[ID, NODE], edgeWeighter: Float => Float): Unit = {
      var clNode = clLayoutData.node
      var clEdge = clLayoutData.edge

      if (!clNode.enoughCapacity(adapter.nodeCount)) {
        clNode.release()
        clNode = CLLayoutNodeData(adapter.nodeCount)
      }

      if (!clEdge.enoughCapacity(adapter)) {
        clEdge.release()
        clEdge = CLLayoutEdgeData (adapter.nodeCount, adapter.sumOfDegrees)
      }

      clNode.writeNodeData(adapter)(clBlockQueue)
      clNode.enqueueCopyNodeDataToDeviceIfRequired()(clMemQueue)

      clEdge.writeEdgeData(adapter, edgeWeighter)(clBlockQueue)
      clEdge.enqueueCopyToDeviceIfRequired()(clMemQueue)

      clLayoutData = CLLayoutData(clNode, clEdge)
      this.adapter = adapter
    }

    override def compute (x: FloatBuffer, y: FloatBuffer, v0: Array[Float], center: Int => Vector2d, acc: FloatBuffer): Unit = {
      val clNode = clLayoutData.node
      val clEdge = clLayoutData.edge
      // With no nodes, nothing is enqueued and acc is left as it was, not zeroed.
      if (clNode.nodeCount > 0) {

        val force = layoutModel.force

        clNode.writePosition(x, y)(clBlockQueue)
        clNode.enqueueCopyPositionToDeviceIfRequired()(clKernelQueue)
        // the kernel queue waits until the pending memory transfers are done
        clMemQueue.marker().releaseAfter { e: CLEvent => clKernelQueue.enqueueWaitFor(e) }

        // Runs the node–edge forces on the device, and the host goes on with the CPU forces while
        // the kernel runs.
        CLNodeEdgeForce.get(force).enqueueCompute(
          scale, noOverlap, multiPartOption.isDefined, clNode, clEdge)(clKernelQueue)

        // Two floats per node, so 100 nodes use the first 200 entries; zeroing first keeps results
        // from an earlier call from adding up.
        acc.rewind().limit(clNode.nodeCount * 2)
        BufferUtils.zeroBuffer(acc)
        // Per-node terms such as gravity, drag weight and centres are written into acc on the CPU
        // before the device results are added.
        NoCLAccelerator.addNodeForce(force, gravity, noOverlap,
          clNode.nodeCount, clNode.dragWeight, x, y, v0, center, acc)

        // Goes through the kernel queue, so the device forces are read only after the compute
        // kernel finishes, and are added to the CPU part.
        clNode.addAccelsTo(acc)(clKernelQueue)
      }
    }
  }
}
