/*
 * Builds and caches OpenCL kernels that add edge forces to node accelerations during graph layout,
 * with one kernel for each pair of context and force. The companion object assembles the compile
 * options and macros. EdgeForcesCache caches program binaries for each device, and a lock-guarded
 * map holds the kernels, filled by prepare or on demand by get and emptied by clear.
 * CLEdgeForceImpl compiles the GPU or CPU entry point for its single-device context. Its
 * enqueueCompute binds the node and edge buffers, then launches a 2D or 1D range.
 */
package com.dalvera.graph.layout.force

import com.dalvera.lwjgl.opencl.CompileOption._
import com.dalvera.lwjgl.opencl._
import org.lwjgl.opencl.{CLCommandQueue, CLContext, CLDevice, CLMem}

sealed trait CLEdgeForce extends AutoRelease[CLEdgeForce]  {
  def enqueueCompute(scale: Float, clNodeData: CLLayoutNodeData, clEdgeData: CLLayoutEdgeData)(implicit queue: CLCommandQueue): Unit
}

object CLEdgeForce {
  val DEVICE_TYPE_GPU = "DEVICE_TYPE_GPU"
  val L_SIZE_X = "L_SIZE_X"
  val L_SIZE_Y = "L_SIZE_Y"
  val EDGE_FORCE_AT = "EDGE_FORCE_AT(r, r_in, w)"
  val SPRING_EDGE_FORCE_AT = "SPRING_EDGE_FORCE_AT(r, r_in, w, springLength)"
  val SPRING_EDGE_FORCE = "SPRING_EDGE_FORCE"
  val elementsForAlignment = 256

  /**
   * One-way switch: after this, buildOptions returns None, so kernels built later compile without
   * the fast-math options.
   */
  def disableOptimization(): Unit = synchronized { _optimizationEnabled = false }

  private var _optimizationEnabled = true
  def buildOptions: Option[String] = synchronized {
    if(_optimizationEnabled) Some(CompileOption.optionString(
      NO_SIGNED_ZEROS,
      ENABLE_MAD,
      DENORMS_ARE_ZERO,
      FAST_RELAXED_MATH
    )) else None
  }

  /**
   * Spring-electric forces get both the SPRING_EDGE_FORCE flag and the spring macro, whose extra
   * springLength parameter matches kernel argument 8. Every other force gets only EDGE_FORCE_AT.
   */
  def createMacros(force: Force): String = {
    import CLBuildHelper.buildMacros
    import ForceBuilder._
    buildMacros(
      force match {
        case _: GenSpringElectric => Map(SPRING_EDGE_FORCE -> "", SPRING_EDGE_FORCE_AT -> force.edgeForceAtAsMacro)
        case _ => Map(EDGE_FORCE_AT -> force.edgeForceAtAsMacro)
      }
    )
  }

  /**
   * The node count is padded to the 256-element alignment, plus one extra slot for the offset
   * table.
   */
  def offsetBufferSize(nodeCount: Int): Int = alignedSize(nodeCount, elementsForAlignment) + 1

  def edgeBufferSize(edgeCount: Int): Int = alignedSize(edgeCount, elementsForAlignment)

  /**
   * X is the device's preferred work-group multiple, and Y takes the rest of min(256,
   * maxWorkGroupSize), capped at 4. For example, multiple 32 and max 1024 give 256/32 = 8, capped
   * to (32, 4).
   */
  def gpuKernelLocalWorkSize(device: CLDevice): (Long, Long) = {
    val sizeX = CLBuildHelper.getPreferredWorkGroupSizeMultiple(device)
    val sizeY = math.min(elementsForAlignment, device.maxWorkGroupSize) / sizeX
    (sizeX, math.min(sizeY, 4L))
  }

  type FB = CLMem
  type IB = CLMem

  object EdgeForcesCache extends CLBinaryCache {
    /**
     * The local-size macros come from gpuKernelLocalWorkSize, so the compiled kernel's work-group
     * size matches what enqueueCompute reads back.
     */
    override def source(device: CLDevice): String = {
      val size = gpuKernelLocalWorkSize(device)
      CLBuildHelper.buildMacros(Map(
        CLEdgeForce.DEVICE_TYPE_GPU -> "",
        CLEdgeForce.L_SIZE_X -> s"${size._1}",
        CLEdgeForce.L_SIZE_Y -> s"${size._2}"
      )) + CLBuildHelper.readRawSourceForClass(classOf[CLEdgeForce])
    }
  }

  /**
   * Keyed by (context, force) and touched only under the object lock.
   */
  private var implList = Map.empty[(CLContext, Force), CLEdgeForce]

  private def apply(force: Force)(implicit context: CLContext): CLEdgeForce =
    new CLEdgeForceImpl(force)(context)

  /**
   * Builds every context × force pair, but only when the map is empty; after any get, it does
   * nothing.
   */
  def prepare(): Unit = synchronized {
    if(implList.isEmpty) {
      val contexts = Device.list.flatMap(_.clContext).toSet
      val list = for {
        c <- contexts
        f <- ForceBuilder.list
      } yield (c, f) -> apply(f)(c)
      implList = list.toMap
    }
  }

  def clear(): Unit = synchronized {
    implList.valuesIterator.foreach(_.release())
    implList = Map.empty
  }

  def get(force: Force)(implicit context: CLContext): CLEdgeForce = synchronized {
    if(!implList.keySet.contains(context -> force)) {
      implList += (context, force) -> apply(force)(context)
    }
    implList(context, force)
  }
}

final protected class CLEdgeForceImpl(private [this] val force: Force)(implicit val context: CLContext)
  extends CLEdgeForce {

  import CLEdgeForce._

  // A single device is required because the kernel targets only deviceHead.
  require(context.getInfoDevices.size == 1, "context should have one attached device.")

  private val device = context.deviceHead
  val isGPU: Boolean = device.isGPU
  private var _isValid = true

  /**
   * Compiled eagerly on construction; the device type picks which entry point is created.
   */
  private val kernel = {
    val binaries = CLEdgeForce.EdgeForcesCache.getBinaries(context, buildOptions, Some(createMacros(force)))
    val program = createCLProgram(binaries).build()
    if(isGPU) program.createKernel("edgeForcesGPU") else program.createKernel("edgeForcesCPU")
  }

  override def isValid: Boolean = synchronized { _isValid }

  override def content: CLEdgeForceImpl = this

  /**
   * Release is idempotent: _isValid is cleared after the first call. The parent program is fetched
   * before the kernel is released.
   */
  override def release(): Unit = synchronized {
    if(isValid) {
      val program = kernel.getParent
      kernel.release()
      program.release()
      _isValid = false
    }
  }

  override def enqueueCompute(scale: Float, clNodeData: CLLayoutNodeData, clEdgeData: CLLayoutEdgeData)(implicit queue: CLCommandQueue): Unit = synchronized {

    // Buffers must describe the same node set, and the queue must belong to this kernel's context.
    require(clNodeData.nodeCount == clEdgeData.nodeCount && queue.getParent == context)

    val nodeCount = clNodeData.nodeCount
    val edgeCount = clEdgeData.edgeCount
    // With no edges, nothing is enqueued and the accelerations are left unchanged.
    if(edgeCount > 0) {
      clDebugRequire(clEdgeData.offsetSize >= offsetBufferSize(nodeCount) && clEdgeData.edgeSize >= edgeBufferSize(edgeCount))
      val clNodeMem: CLNodeMem = clNodeData.clMem
      val clEdgeMem: CLEdgeMem = clEdgeData.clMem
      clDebugRequire(clNodeMem.accel.isReadWrite)

      // node arguments
      kernel.setArg(0, force.edgeForceCoeff)
          .setArg(1, clNodeMem.accel)
          .setArg(2, clNodeMem.x)
          .setArg(3, clNodeMem.y)
          .setArg(4, clNodeMem.radius)

      // edge arguments
      kernel.setArg(5, clEdgeMem.offset)
        .setArg(6, clEdgeMem.neighbor)
        .setArg(7, clEdgeMem.weight)

      (force match {
        // The spring length depends on the current scale, so it is rebound on every call.
        case f: ForceBuilder.GenSpringElectric => kernel.setArg(8, f.springLength(scale))
        case _ => ()
      })

      if (isGPU) {
        // With local size (32, 4) and 10 nodes, 10 rounds to 12, and 32 × 12 / 4 = 96. The global
        // range (96, 4) then holds three 32×4 groups.
        val localWorkSize = kernel.compileWorkGroupSize(device)
        // node count rounded up to the local Y size, spread over X work items per node row
        val globalSizeX = localWorkSize(0) * alignedSize(nodeCount, localWorkSize(1).toInt) / localWorkSize(1)
        kernel.enqueue2DRange(None, (globalSizeX, localWorkSize(1)), Some((localWorkSize(0), localWorkSize(1))))
      }
      else kernel.enqueue1DRange(None, nodeCount, None)
    }
  }
}
