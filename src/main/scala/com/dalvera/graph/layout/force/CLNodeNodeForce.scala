/*
 * Builds and caches OpenCL kernels that compute pairwise node forces for a layout and write them
 * into its acceleration buffer. The companion object holds compile options, macro generation and a
 * map of implementations keyed by context and force, all guarded by its lock: prepare fills the
 * map for every device context and every listed force, get adds a missing entry when first asked,
 * and clear releases every entry. Each implementation compiles two kernels when it is built, one
 * with overlap avoidance and one without. enqueueCompute binds the scale, the node count and the
 * buffers in a fixed order, then launches either a tiled 2D range on a GPU or a 1D range on a CPU.
 */
package com.dalvera.graph.layout.force

import org.lwjgl.opencl.{CLCommandQueue, CLContext, CLDevice, CLMem}

import scala.collection.mutable

import com.dalvera.lwjgl.opencl._

/** Compute node-node forces (uses CLLayoutNodeData).
  */
sealed trait CLNodeNodeForce extends AutoRelease[CLNodeNodeForce] {

  /**
    * @param scale scale passed to the force's node force coefficient
    * @param isNoOverlap true: use nodeRadius
    * @param data I/O buffer
    * @param queue should have the same context as this instance
    */
  def enqueueCompute(
      scale: Float,
      isNoOverlap: Boolean,
      data: CLLayoutNodeData)(implicit queue: CLCommandQueue): Unit
}

import CompileOption._

protected object CLNodeNodeForce {
  type FB = CLMem

  val DEVICE_TYPE_GPU = "DEVICE_TYPE_GPU"
  val L_SIZE_X = "L_SIZE_X"
  val L_SIZE_Y = "L_SIZE_Y"
  val NODE_FORCE_AT = "NODE_FORCE_AT(inv_r)"
  val NO_OVERLAP = "NO_OVERLAP"
  val NO_OVERLAP_BOOST = "NO_OVERLAP_BOOST"
  val MIN_DISTANCE_COEFF = "MIN_DISTANCE_COEFF"
  val EDGE_REPULSION = "EDGE_REPULSION"

  /** Number of elements the buffer sizes are aligned to.
    */
  val elementsForAlignment = 256

  /**
   * Only disableOptimization clears this flag. It is read under the object lock, so kernels
   * compiled after it is cleared get no fast-math options.
   */
  private var _optimizationEnabled: Boolean = true

  def disableOptimization(): Unit = synchronized {
    _optimizationEnabled = false
  }

  def buildOptions: Option[String] = synchronized {
    if (_optimizationEnabled) {
      Some {
        optionString(
          NO_SIGNED_ZEROS, ENABLE_MAD, DENORMS_ARE_ZERO, FAST_RELAXED_MATH)
      }
    } else {
      None
    }
  }

  /**
   * The no-overlap constants are formatted with the US locale so the decimal separator is always a
   * dot, and the trailing f makes them float literals.
   */
  def createMacros(force: Force, isNoOverlap: Boolean): String = {
    val macros =
      mutable.Map(NODE_FORCE_AT -> force.nodeForceAtAsMacro)
    if (isNoOverlap) {
      macros ++= Map(
        NO_OVERLAP -> "",
        NO_OVERLAP_BOOST -> "%.11gf".formatLocal(java.util.Locale.US, force.noOverlapRepulsionBoost),
        MIN_DISTANCE_COEFF -> "%.11gf".formatLocal(java.util.Locale.US, ForceBuilder.noOverlapMinDistanceCoeff)
      )
    }
    if (force.isEdgeRepulsive) {
      macros ++= Map(EDGE_REPULSION -> "")
    }
    CLBuildHelper.buildMacros(macros.toMap)
  }

  def bufferSize(elements: Int): Int = {
    alignedSize(elements, elementsForAlignment)
  }

  /**
   * Example: a preferred multiple of 32 and a maximum work-group size of 1024 give sizeY =
   * min(256, 1024) / 32 = 8. That is capped at 4, giving (32, 4).
   */
  def gpuKernelLocalWorkSize(device: CLDevice): (Long, Long) = {
    val sizeX = CLBuildHelper.getPreferredWorkGroupSizeMultiple(device)
    val sizeY = math.min(elementsForAlignment, device.maxWorkGroupSize) / sizeX
    (sizeX, math.min(sizeY, 4L))
  }

  /**
   * The device-dependent local-size macros are placed before the raw source, so the cached
   * binaries differ per device.
   */
  object NodeForcesCache extends CLBinaryCache {
    override def source(device: CLDevice): String = {
      val size = CLNodeNodeForce.gpuKernelLocalWorkSize(device)
      CLBuildHelper.buildMacros(
        Map(
          DEVICE_TYPE_GPU -> "",
          L_SIZE_X -> s"${size._1}",
          L_SIZE_Y -> s"${size._2}"
        )) + CLBuildHelper.readRawSourceForClass(classOf[CLNodeNodeForce])
    }
  }

  /**
   * The same force gets separately compiled kernels on each context.
   */
  private var implList: Map[(CLContext, Force), CLNodeNodeForce] = Map()

  def prepare(): Unit = synchronized {
    if (implList.isEmpty) {
      val contexts = Device.list.flatMap(_.clContext).toSet
      implList = (for {
        ctx <- contexts
        force <- ForceBuilder.list
      } yield (ctx, force) -> apply(force)(ctx)).toMap
    }
  }

  def clear(): Unit = synchronized {
    implList.valuesIterator.foreach(_.release())
    implList = Map()
  }

  def get(force: Force)(implicit context: CLContext): CLNodeNodeForce =
    synchronized {
      if (!implList.keySet.contains((context, force))) {
        implList = implList + ((context, force) -> apply(force))
      }
      implList((context, force))
    }

  private def apply(force: Force)(
      implicit context: CLContext): CLNodeNodeForce = {
    new CLNodeNodeForceImpl(force)
  }
}

final protected class CLNodeNodeForceImpl(force: Force)(
    implicit val context: CLContext)
    extends CLNodeNodeForce {

  // Kernels are compiled for deviceHead alone, so a context with several devices is rejected.
  require(
    context.getInfoDevices.size == 1,
    "context should have one attached device.")

  private val device = context.deviceHead

  val isGPU = device.isGPU

  private var _isValid = true

  override def isValid: Boolean = synchronized {
    _isValid
  }

  override def content: CLNodeNodeForceImpl = this

  /**
   * _isValid makes a second call a no-op, so kernels are never released twice.
   */
  override def release(): Unit = synchronized {
    if (isValid) {
      kernelMap.values.foreach(_.release())
      _isValid = false
    }
  }

  override def enqueueCompute(
      scale: Float,
      isNoOverlap: Boolean,
      data: CLLayoutNodeData)(implicit queue: CLCommandQueue): Unit = synchronized {
    require(queue.getParent == context)

    val nodeCount = data.nodeCount
    if (nodeCount > 0) {
      // On a GPU the launch covers nodeCount rounded up to a whole tile. Because the tile size
      // divides 256, that rounded count stays within bufferSize.
      clDebugRequire(data.size >= CLNodeNodeForce.bufferSize(nodeCount))

      val kernel = kernelMap(isNoOverlap)
      val clMem = data.clMem

      kernel
        .setArg(0, force.nodeForceCoeff(scale))
        .setArg(1, nodeCount)

      // sets the buffer at index i and returns the next argument index
      def setKernelArg(i: Int, mem: CLMem): Int = {
        kernel.setArg(i, mem)
        i + 1
      }

      // The argument order is coefficient, count, x, y, then radius and weight only when enabled,
      // then accel. On a GPU the tile count comes last, so the indices shift when optional buffers
      // are left out.
      var i = setKernelArg(2, clMem.x)
      i = setKernelArg(i, clMem.y)
      if (isNoOverlap) i = setKernelArg(i, clMem.radius)
      if (force.isEdgeRepulsive) i = setKernelArg(i, clMem.weight)
      i = setKernelArg(i, clMem.accel)

      if (isGPU) {
        val localWorkSize = kernel.compileWorkGroupSize(device)
        // Example: a local size of (32, 4) gives 128 elements per tile. With 300 nodes,
        // alignedCount is 384 and numTiles is 3.
        val elementsPerTile = (localWorkSize(0) * localWorkSize(1)).toInt
        val alignedCount = alignedSize(nodeCount, elementsPerTile)
        val numTiles = alignedCount / elementsPerTile

        clDebugRequire(
          CLNodeNodeForce.elementsForAlignment % elementsPerTile == 0)

        kernel.setArg(i, numTiles)

        kernel.enqueue2DRange(
          None,
          (alignedCount, localWorkSize(1)),
          Some((localWorkSize(0), localWorkSize(1))))
      } else {
        // One work item per group of 8 nodes, rounded up: for example, 20 nodes give 3 work items.
        val globalSize = alignedSize(nodeCount, 8) / 8

        kernel.enqueue1DRange(
          None,
          globalSize,
          None
        )
      }
    }
  }

  /**
   * This is initialized after isGPU and context are set, because createKernel reads both when
   * choosing the binaries and the kernel name.
   */
  private val kernelMap =
    Map(
      false -> createKernel(noOverlap = false),
      true -> createKernel(noOverlap = true)
    )

  private def createKernel(noOverlap: Boolean) = {
    val binaries = CLNodeNodeForce.NodeForcesCache.getBinaries(
      context,
      CLNodeNodeForce.buildOptions,
      Some(CLNodeNodeForce.createMacros(force, noOverlap)))
    val program = createCLProgram(binaries).build()
    if (isGPU) {
      program.createKernel("nodeForcesGPU")
    } else {
      program.createKernel("nodeForcesCPU")
    }
  }
}
