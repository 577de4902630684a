/*
 * Keeps a graph's per-node and per-edge data in OpenCL device buffers and runs a force kernel over
 * them to compute node accelerations. The companion's apply builds a CLForceModelImpl, which
 * allocates read-only buffers sized from the graph when it is constructed. initializeBuffers must
 * then be called on an in-order queue to upload radii, drag weights, square-rooted node weights
 * and the edge arrays before accel, nodeForces or addEdgeForces use them. Kernel calls, buffer
 * upload and release all share the instance lock, and release frees the buffers and kernel once.
 */
package com.dalvera.graph.layout.force.lwjgl

import java.nio._

import com.dalvera.graph.layout.force.Force
import com.dalvera.graph.layout.{NodeEdgeArray,Graph}
import com.dalvera.lwjgl.opencl.AutoRelease
import org.lwjgl.opencl._

sealed trait CLForceModel extends AutoRelease[CLForceModel] {

  import CLForceModel._

  def context: CLContext

  protected def kernel: CLForceKernel

  def edges: CLEdges

  def sqrtNodeWeights: FB
  def dragWeights: FB
  def radius: FB

  def nodeCount: Int

  def initializeBuffers()(implicit queue: CLCommandQueue): Unit

  /**
   * Each kernel entry point locks the model, so two threads never run the kernel on these shared
   * buffers at the same moment.
   */
  @inline def reset2Buffers(vel: FB2)(implicit queue: CLCommandQueue): Unit = synchronized {
    kernel.reset2Buffers(vel,nodeCount)(queue)
  }

  def accel(out: FB2, pos: FB2, vel: FB2, scale: Float, gravity: Float, center: (Float, Float), noOverlap: Boolean)(implicit queue: CLCommandQueue ): Unit = synchronized {
    kernel.acceleration(scale,gravity,center,noOverlap,nodeCount,out,pos,vel,dragWeights = dragWeights,sqrtNodeWeights = sqrtNodeWeights,radius = radius,eOffset = edges.edgeOffsets, eIdx = edges.targetIndices,eWeight = edges.edgeWeights)
  }

  def nodeForces(out:FB2, pos: FB2, vel: FB2, scale: Float, noOverlap: Boolean)(implicit queue: CLCommandQueue ): Unit = synchronized {
    kernel.nodeForces(scale,noOverlap,nodeCount,out,pos,vel,dragWeights = dragWeights,sqrtNodeWeights = sqrtNodeWeights,radius = radius)
  }

  def addEdgeForces(out:FB2, pos: FB2, scale: Float, gravity: Float, center: (Float, Float))(implicit queue: CLCommandQueue ): Unit = synchronized {
    // Edge buffers can be null for an edgeless graph, so this fails fast with an
    // IllegalArgumentException instead of handing them to the kernel.
    require(edges.edgeCount >  0,"CLForceModel.addEdgeForces() can not be called with a graph having no edge.")
    kernel.addEdgeForces(scale,gravity,center,nodeCount,out,pos,radius = radius,edges.edgeOffsets,edges.targetIndices,edges.edgeWeights)
  }

}

protected object CLForceModel {

  type FB = CLMem
  type FB2 = (CLMem, CLMem)
  type IB = CLMem

  def cacheAllBinaries(devices: TraversableOnce[CLDevice]): Unit =
    CLForceKernel.cacheAllBinaries(devices,listMacros)

  def cacheAllBinaries(): Unit =
    CLForceKernel.cacheAllBinaries(listMacros)

  def clearAllBinaries(): Unit =
    CLForceKernel.clearAllBinaries()

  def disableOptimization(): Unit =
    CLForceKernel.disableOptimization()

  def apply(graph: Graph[_],force: Force)(implicit context: CLContext): CLForceModel =
    new CLForceModelImpl(graph,force)

  /**
   * Builds 16 macro sets: 8 force variants times noOverlap false and true, each wrapped in Some,
   * for precompiling kernel binaries.
   */
  private def listMacros: List[Option[String]] = {

    val forces = List(
      Force.springElectric(false),
      Force.springElectric(true),
      Force.poly15Log(false),
      Force.poly15Log(true),
      Force.poly20Log(false),
      Force.poly20Log(true),
      Force.fruchtermanReingold(false),
      Force.fruchtermanReingold(true)
    )

    forces.flatMap { f =>
       List(false,true).map { noOverlap =>
         Some(CLForceKernel.createMacros(f,noOverlap))
       }
    }
  }

  case class CLEdges(nodeCount: Int, edgeCount: Int, edgeOffsets: IB, targetIndices: IB, edgeWeights: FB) {

    import com.dalvera.lwjgl.opencl.toCLMemEx

    /**
     * Edge buffers are null for a graph without edge offsets, so they are released only when allocated.
     */
    def release(): Unit = {
      if (edgeOffsets != null) {
        edgeOffsets.release()
        targetIndices.release()
        edgeWeights.release()
      }
    }
  }
}

final protected[lwjgl] class CLForceModelImpl(
    private[this] val graph: Graph[_],
    private[this]  val force: Force)(implicit override val context: CLContext) extends CLForceModel {

  /**
   * Read and cleared only under the instance lock; it becomes false once release has run.
   */
  private var _isValid         = true

  private val nodeEdges: NodeEdgeArray = NodeEdgeArray(graph)

  override protected val kernel = CLForceKernel(force)

  /**
   * Byte size is the element count aligned by alignedSize to CLForceKernel.elementsForAlignment,
   * times bytesPerElement.
   */
  @inline private def alignedSizeInBytes(elements: Int): Long =
    CLForceKernel.bytesPerElement * com.dalvera.lwjgl.opencl.alignedSize(elements,CLForceKernel.elementsForAlignment)

  private def createDeviceBufferReadOnly(elements: Int): CLMem = {
    com.dalvera.lwjgl.opencl.createCLMem(alignedSizeInBytes(elements), CL10.CL_MEM_READ_ONLY)
  }

  def nodeCount: Int = graph.nodeCount

  override val radius: CLMem = createDeviceBufferReadOnly(nodeCount)
  override val dragWeights: CLMem = createDeviceBufferReadOnly(nodeCount)
  override val sqrtNodeWeights: CLMem = createDeviceBufferReadOnly(nodeCount)

  // Without edge offsets no device buffers are allocated for the edges.
  override val edges: CLForceModel.CLEdges = {

    // With no edge offsets the CLEdges holds null buffers, while edgeCount is still taken from
    // targetIndices.length.
    if (nodeEdges.edgeOffsets.size > 0)
      CLForceModel.CLEdges(
        nodeCount = nodeEdges.nodeCount,
        edgeCount = nodeEdges.targetIndices.length,
        edgeOffsets = createDeviceBufferReadOnly(nodeEdges.edgeOffsets.length + 16),
        targetIndices = createDeviceBufferReadOnly(nodeEdges.targetIndices.length + 16),
        edgeWeights = createDeviceBufferReadOnly(nodeEdges.edgeWeights.length + 16)
      ) else CLForceModel.CLEdges(
        nodeCount= nodeEdges.nodeCount,
        edgeCount = nodeEdges.targetIndices.length,
        edgeOffsets = null,
        targetIndices = null,
        edgeWeights = null
      )
    }

  def initializeBuffers()(implicit queue: CLCommandQueue): Unit = synchronized {

    import com.dalvera.lwjgl.opencl._

    // Uploads assume commands run in order on the queue.
    clDebugRequire(!queue.isOutOfOrder)

    if (edges.edgeOffsets != null) {
      // Slots past the data are filled with 0 for offsets and indices, and with 1.0 for weights.
      edges.edgeOffsets.initializeInt(nodeEdges.edgeOffsets,fillHoles = Some(0))
      edges.targetIndices.initializeInt(nodeEdges.targetIndices,fillHoles = Some(0))
      edges.edgeWeights.initializeFloat(nodeEdges.edgeWeights, fillHoles = Some(1.0f))
    }

    radius.initializeFloat(graph.radii,fillHoles = Some(0.0f))
    dragWeights.initializeFloat(Force.dragWeights(graph),fillHoles = Some(0.0f))
    // The buffer gets the square root of each node weight, so a weight of 4 is stored as 2.0, and
    // any aligned space left over is zero-filled.
    sqrtNodeWeights.initialize { byteBuffer: ByteBuffer =>
      val fb = byteBuffer.asFloatBuffer
      graph.nodeWeights.foreach { w => fb.put(math.sqrt(w).toFloat) }
      while (fb.remaining > 0) { fb.put(0.0f) }
    }
  }

  override def isValid = synchronized(_isValid)

  /**
   * The AutoRelease content is the model itself.
   */
  override def content: CLForceModel = this

  override def release(): Unit = synchronized {

    import com.dalvera.lwjgl.opencl.toCLMemEx

    // The isValid check makes release idempotent: a second call frees nothing.
    if (isValid) {

      radius.release()
      dragWeights.release()
      sqrtNodeWeights.release()

      // CLEdges.release skips its buffers when they were never allocated.
      edges.release()

      kernel.release()

      _isValid = false
    }
  }
}
