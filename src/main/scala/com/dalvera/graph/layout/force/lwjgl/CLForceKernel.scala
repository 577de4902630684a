/*
 * Builds and runs OpenCL kernels that compute per-node forces for a force-directed graph layout.
 * The companion object turns a Force into preprocessor macros, picks GPU or CPU kernel sources and
 * caches compiled binaries. CLForceKernelImpl builds those programs for a context with exactly one
 * device and enqueues them, with a serialized call on each instance. acceleration runs nodeForces
 * and then addEdgeForces on an in-order queue, so the edge pass adds into the out buffers the node
 * pass filled. Buffers are CLMem objects sized from aligned element counts of 4-byte floats.
 */
package com.dalvera.graph.layout.force.lwjgl

import com.dalvera.graph.layout.force.Force
import com.dalvera.graph.layout.force.Force.GenSpringElectric
import com.dalvera.lwjgl.opencl._
import com.dalvera.lwjgl.opencl.CLBuildHelper.{buildMacros, readRawSourceForClass}
import com.dalvera.lwjgl.opencl.CompileOption._
import org.lwjgl.opencl._

import scala.collection.mutable

sealed trait CLForceKernel extends AutoRelease[CLForceKernel] {
  import CLForceKernel._

  /**
   * Enqueues the reset kernel over nodeCount work items on both buffers of the pair. Both must
   * hold bufferSizeInBytes(nodeCount) and must not be read-only.
   */
  def reset2Buffers(buff: FB2, nodeCount: Int)(implicit queue: CLCommandQueue): Unit

  /**
   * The radius buffer is only capacity-checked when isNoOverlap is set, but it is always bound as
   * a kernel argument.
   */
  def nodeForces(scale: Float, isNoOverlap: Boolean, nodeCount: Int,
                 out: FB2, pos: FB2, vel: FB2, dragWeights: FB, sqrtNodeWeights: FB, radius: FB)
                (implicit queue: CLCommandQueue): Unit

  /**
    * Adds edge forces into the given out buffer.
    *
    * @param scale Scaling Ratio
    * @param gravity Gravity
    * @param center Graph center point
    * @param nodeCount Nodes count
    * @param out Out forces
    * @param pos Positions
    * @param radius Radii
    * @param eOffset Offsets
    * @param eIdx Adjacecncy
    * @param eWeight Weights
    */
  def addEdgeForces(scale: Float, gravity: Float, center: (Float, Float), nodeCount: Int,
                    out: FB2, pos: FB2, radius: FB,
                    eOffset: IB, eIdx: IB, eWeight: FB)
                   (implicit queue: CLCommandQueue): Unit

  /**
   * Requires an in-order queue and calls nodeForces then addEdgeForces with the same out and pos
   * buffers.
   */
  def acceleration(scale: Float, gravity: Float, center: (Float, Float), isNoOverlap: Boolean, nodeCount: Int,
                   out: FB2, pos: FB2, vel: FB2, dragWeights: FB, sqrtNodeWeights: FB, radius: FB,
                   eOffset: IB, eIdx: IB, eWeight: FB)
                  (implicit queue: CLCommandQueue): Unit
}

protected object CLForceKernel {
  /**
   * Aliases over CLMem. In an FB2 the first buffer is read as the x components and the second as
   * the y components.
   */
  type FB = CLMem
  type FB2 = (CLMem, CLMem)
  type IB = CLMem

  /**
   * Macro names handed to the kernel sources. The entries with a parameter list name function-like
   * macros.
   */
  val L_SIZE_X = "L_SIZE_X"
  val L_SIZE_Y = "L_SIZE_Y"
  val NODE_FORCE_AT = "NODE_FORCE_AT(inv_r)"
  val EDGE_FORCE_AT = "EDGE_FORCE_AT(r, r_in, w)"
  val SPRING_EDGE_FORCE_AT = "SPRING_EDGE_FORCE_AT(r, r_in, w, springLength)"
  val SPRING_EDGE_FORCE = "SPRING_EDGE_FORCE"
  val GRAVITY_FORCE_AT = "GRAVITY_FORCE_AT(r)"
  val EDGE_REPULSION = "EDGE_REPULSION"
  val NO_OVERLAP = "NO_OVERLAP"
  val NO_OVERLAP_BOOST = "NO_OVERLAP_BOOST"
  val NO_OVERLAP_DRAG_BOOST = "NO_OVERLAP_DRAG_BOOST"
  val MIN_DISTANCE_COEFF = "MIN_DISTANCE_COEFF"
  val MAX_VALID = "MAX_VALID"

  /**
   * The MAX_VALID macro is derived from this as 0.9 × 1e20 = 9e19.
   */
  val padding: Float = 1e20f

  // Upper bound of tiles per node forces kernel call on integrated GPUs
  def maxTilesPerGpuKernel(numTiles: Int): Int = {
    // Fewer tiles are allowed per call as the tile count grows. For example, 50 tiles give 24 per
    // call, so nodeForces makes ceil(50 / 24) = 3 calls, while 32 or fewer tiles fit in one call.
    if (numTiles <= 32) 32
    else if (numTiles <= 48) 28
    else if (numTiles <= 62) 24
    else if (numTiles <= 74) 20
    else if (numTiles <= 84) 16
    else if (numTiles <= 92) 12
    else if (numTiles <= 98) 8
    else if (numTiles <= 102) 6
    else if (numTiles <= 104) 4
    else 2
  }

  /**
   * 256 is divisible by every power of two up to 256, so any such tile or vector width divides an
   * aligned buffer evenly. nodeForces checks this with clDebugRequire.
   */
  val elementsForAlignment: Int = 256 // lcm(powers of two up to 256)

  /**
   * Read and written only under the object's lock.
   */
  private var _optimizationEnabled: Boolean = true

  /**
   * Once cleared, buildOptions returns None, so programs built afterwards get no fast-math flags.
   * Instances already built keep their compiled programs.
   */
  def disableOptimization() = synchronized { _optimizationEnabled = false }

  def buildOptions: Option[String] = synchronized {
    if (_optimizationEnabled)
      Some(CompileOption.optionString(
        NO_SIGNED_ZEROS,
        ENABLE_MAD,
        DENORMS_ARE_ZERO,
        FAST_RELAXED_MATH
      ))
    else None
  }

  /**
   * For a GenSpringElectric force with isNoOverlap set, the map holds NODE_FORCE_AT,
   * GRAVITY_FORCE_AT, MAX_VALID, SPRING_EDGE_FORCE, SPRING_EDGE_FORCE_AT, NO_OVERLAP and the three
   * numeric no-overlap values. Numbers are formatted with Locale.US, so the decimal separator is
   * always '.', and the trailing f makes them float literals.
   */
  def createMacros(force: Force, isNoOverlap: Boolean): String = {
    val macros = mutable.Map(
      NODE_FORCE_AT -> force.nodeForceAtAsMacro,
      GRAVITY_FORCE_AT -> force.gravityForceAtAsMacro,
      MAX_VALID -> "%.11gf".formatLocal(java.util.Locale.US, padding * 0.9f)
    )

    force match {
      // The GenSpringElectric case must stay first because the second case matches every Force.
      case f: GenSpringElectric =>
        macros += SPRING_EDGE_FORCE -> ""
        macros += SPRING_EDGE_FORCE_AT -> f.edgeForceAtAsMacro

      case f: Force =>
        macros += EDGE_FORCE_AT -> f.edgeForceAtAsMacro
    }

    if (force.isEdgeRepulsive)
      macros += EDGE_REPULSION -> ""

    if (isNoOverlap)
      macros ++= Map(
        NO_OVERLAP -> "",
        NO_OVERLAP_BOOST -> "%.11gf".formatLocal(java.util.Locale.US, force.noOverlapRepulsionBoost),
        NO_OVERLAP_DRAG_BOOST -> "%.11gf".formatLocal(java.util.Locale.US, force.noOverlapDragBoost),
        MIN_DISTANCE_COEFF -> "%.11gf".formatLocal(java.util.Locale.US, Force.noOverlapMinDistanceCoeff)
      )

    buildMacros(macros.toMap)
  }

  def bytesPerElement: Int = java.lang.Float.BYTES

  def bufferSize(elements: Int) = alignedSize(elements, elementsForAlignment)

  def bufferSizeInBytes(elements: Int) = bufferSize(elements) * bytesPerElement

  def apply(force: Force)(implicit context: CLContext): CLForceKernel = new CLForceKernelImpl(force)

  /**
   * Precompiles each device and macro variant with the current build options. The lock keeps
   * buildOptions from changing between the two caches.
   */
  def cacheAllBinaries(devices: TraversableOnce[CLDevice], macros: TraversableOnce[Option[String]]): Unit =
    synchronized {
      NodeForcesCache.cacheBinaries(devices, Seq(buildOptions), macros)
      EdgeForcesCache.cacheBinaries(devices, Seq(buildOptions), macros)
    }

  def cacheAllBinaries(macros: TraversableOnce[Option[String]]): Unit =
    synchronized {
      NodeForcesCache.cacheBinaries(Seq(buildOptions), macros)
      EdgeForcesCache.cacheBinaries(Seq(buildOptions), macros)
    }

  def clearAllBinaries(): Unit = synchronized {
    NodeForcesCache.clear()
    EdgeForcesCache.clear()
  }

  /**
   * With a preferred multiple of 32 and a device limit of 1024, sizeY = 256 / 32 = 8, which is
   * capped to 4, giving (32, 4).
   */
  def nodeGpuKernelLocalWorkSize(device: CLDevice): (Long, Long) = {
    val sizeX = CLBuildHelper.getPreferredWorkGroupSizeMultiple(device)
    val sizeY = math.min(elementsForAlignment, toCLDeviceEx(device).maxWorkGroupSize) / sizeX
    (sizeX, math.min(sizeY, 4))
  }

  object NodeForcesCache extends CLBinaryCache {
    override def source(device: CLDevice): String = {
      // On a GPU the local sizes are prepended to the source as macros. The CPU source is used as
      // read.
      if (toCLDeviceEx(device).isGPU) {
        val size = nodeGpuKernelLocalWorkSize(device)
        val macros = buildMacros(Map(
          L_SIZE_X -> s"${size._1}",
          L_SIZE_Y -> s"${size._2}"
        ))

        macros + readRawSourceForClass(classOf[CLForceKernel], "_nodeForces_gpu.cl")
      } else
        readRawSourceForClass(classOf[CLForceKernel], "_nodeForces_cpu.cl")
    }
  }

  object EdgeForcesCache extends CLBinaryCache {
    override def source(device: CLDevice): String =
      if (toCLDeviceEx(device).isGPU)
        readRawSourceForClass(classOf[CLForceKernel], "_edgeForces_gpu.cl")
      else
        readRawSourceForClass(classOf[CLForceKernel], "_edgeForces_cpu.cl")
  }
}

final protected[lwjgl] class CLForceKernelImpl(force: Force)(implicit val context: CLContext) extends CLForceKernel {
  // Later code reads device 0 only, so a context with more devices is rejected.
  require(context.getInfoDevices.size() == 1, "context should have one attached device.")

  import CLForceKernel._

  /**
   * Guarded by this instance's lock, so release runs at most once.
   */
  private var _isValid: Boolean = true

  private val device: CLDevice = context.getInfoDevices.get(0)
  private val isGpu: Boolean = device.isGPU

  private def macros(noOverlap: Boolean) = Some(createMacros(force, noOverlap))

  /**
   * reset2Buffers and addEdgeForces come from one program built with the no-overlap macros off.
   */
  private val (reset2BuffersKernel, addEdgeForcesKernel): (CLKernel, CLKernel) = {
    val binaries = EdgeForcesCache.getBinaries(context, buildOptions, macros(false))
    val p = createCLProgram(binaries, context).build()
    (p.createKernel("reset2Buffers"), p.createKernel("addEdgeForces"))
  }

  // Node forces kernels built without and with the no overlap macros
  private val (nodeForcesKernel, nodeForcesNoOverlapKernel): (CLKernel, CLKernel) = {
    def createKernel(noOverlap: Boolean) = {
      val binaries = NodeForcesCache.getBinaries(context, buildOptions, macros(noOverlap))
      createCLProgram(binaries, context).build().createKernel("nodeForces")
    }

    (createKernel(false), createKernel(true))
  }

  /**
   * These are the work-group sizes the compiled kernels report, so the enqueues below use matching
   * local sizes.
   */
  private val nodeKernelLocalWorkSize: (Long, Long) = {
    val size = nodeForcesKernel.compileWorkGroupSize(device)
    (size(0), size(1))
  }

  private val edgeKernelLocalWorkSize: (Long, Long) = {
    val size = addEdgeForcesKernel.compileWorkGroupSize(device)
    (size(0), size(1))
  }

  /**
   * The parent programs are captured before the kernels are released and are released after them.
   * Only three programs exist, because reset2BuffersKernel shares its program with
   * addEdgeForcesKernel.
   */
  override def release(): Unit = synchronized {
    if (isValid) {
      val programs = List(
        addEdgeForcesKernel.getParent,
        nodeForcesKernel.getParent,
        nodeForcesNoOverlapKernel.getParent
      )
      List(reset2BuffersKernel, addEdgeForcesKernel, nodeForcesKernel, nodeForcesNoOverlapKernel)
        .foreach(_.release())
      programs.foreach(_.release())
      _isValid = false
    }
  }

  override def isValid: Boolean = synchronized { _isValid }

  override def content: CLForceKernelImpl = this

  override def reset2Buffers(buff: FB2, nodeCount: Int)(implicit queue: CLCommandQueue): Unit = synchronized {
    clDebugRequire(enoughCapacity(bufferSizeInBytes(nodeCount), buff.x, buff.y))
    clDebugRequire(List(buff.x, buff.y).forall(!_.isReadOnly))

    reset2BuffersKernel
      .setArg(0, buff.x)
      .setArg(1, buff.y)
      .enqueue1DRange(None, nodeCount, None)
  }

  override def nodeForces(scale: Float, isNoOverlap: Boolean, nodeCount: Int,
                 out: FB2, pos: FB2, vel: FB2, dragWeights: FB, sqrtNodeWeights: FB, radius: FB)
                (implicit queue: CLCommandQueue): Unit = synchronized {
    clDebugRequire(enoughCapacity(bufferSizeInBytes(nodeCount), out.x, out.y, pos.x, pos.y, vel.x, vel.y, sqrtNodeWeights))
    clDebugRequire(List(out.x, out.y).forall(!_.isReadOnly))
    clDebugRequire(List(pos.x, pos.y, vel.x, vel.y).forall(!_.isWriteOnly))
    if (isNoOverlap) {
      clDebugRequire(enoughCapacity(bufferSizeInBytes(nodeCount), radius))
      clDebugRequire(!radius.isWriteOnly)
    }

    import force._

    // Arguments 0 to 10 are the same for both variants. The remaining arguments depend on the
    // device type.
    val kernel = if (isNoOverlap) nodeForcesNoOverlapKernel else nodeForcesKernel
      kernel.setArg(0, nodeForceCoeff(scale))
      .setArg(1, dragCoeff)
      .setArg(2, out.x)
      .setArg(3, out.y)
      .setArg(4, pos.x)
      .setArg(5, pos.y)
      .setArg(6, vel.x)
      .setArg(7, vel.y)
      .setArg(8, dragWeights)
      .setArg(9, sqrtNodeWeights)
      .setArg(10, radius)

    if (isGpu) {
      // With a (32, 4) local size, a tile holds 128 nodes. If nodeCount is 1000, it is aligned to
      // 1024 and gives 8 tiles.
      val elementsPerTile = (nodeKernelLocalWorkSize._1 * nodeKernelLocalWorkSize._2).toInt
      val alignedCount = alignedSize(nodeCount, elementsPerTile)
      val numTiles = alignedCount / elementsPerTile
      clDebugRequire(elementsForAlignment % elementsPerTile == 0)

      // On integrated GPUs the tiles are split over several kernel calls
      val isIntegratedGpu = queue.getCLDevice.isHostUnifiedMemory
      val maxTilesPerCall = {
        if (isIntegratedGpu) maxTilesPerGpuKernel(numTiles)
        else numTiles
      }

      // With 100 tiles on an integrated GPU, maxTilesPerGpuKernel gives 6 tiles per call, so there
      // are 17 calls. The last call covers tiles 96 to 100. Each call enqueues the full global
      // range and limits the work through arguments 11 and 12.
      val calls = math.ceil(numTiles.toDouble / maxTilesPerCall).toInt
      (0 until calls) foreach { i =>
        val tileStart = i * maxTilesPerCall
        val tileEnd = math.min(tileStart + maxTilesPerCall, numTiles)
        kernel
          .setArg(11, tileStart)
          .setArg(12, tileEnd)
          .enqueue2DRange(
            None,
            (alignedCount.toLong, nodeKernelLocalWorkSize._2),
            Some(nodeKernelLocalWorkSize)
          )
      }
    } else {
      // On a CPU, argument 11 is the count of 8-wide vectors. A nodeCount of 1000 gives 125, and
      // 1001 aligns to 1008 and gives 126. The kernel is still enqueued with one work item per
      // node.
      val elementsPerVector = 8

      val vectorCount = {
        alignedSize(nodeCount, elementsPerVector) / elementsPerVector
      }

      clDebugRequire(elementsForAlignment % elementsPerVector == 0)

      kernel.setArg(11, vectorCount)
      kernel.enqueue1DRange(None, nodeCount, None)
    }
  }

  override def addEdgeForces(scale: Float, gravity: Float, center: (Float, Float), nodeCount: Int,
                    out: FB2, pos: FB2, radius: FB,
                    eOffset: IB, eIdx: IB, eWeight: FB)
                   (implicit queue: CLCommandQueue): Unit = synchronized {
    import force._

    clDebugRequire(gravity >= 0.0F)
    clDebugRequire(eOffset.sizeInBytes > 0)
    clDebugRequire(enoughCapacity(bufferSizeInBytes(nodeCount), out.x, out.y, pos.x, pos.y))
    // The offset buffer must have room for nodeCount + 1 entries.
    clDebugRequire(enoughCapacity(bufferSizeInBytes(nodeCount + 1), eOffset))
    clDebugRequire(List(out.x, out.y).forall(!_.isReadOnly))
    clDebugRequire(List(pos.x, pos.y, eOffset, eIdx, eWeight).forall(!_.isWriteOnly))

    addEdgeForcesKernel
      .setArg(0, edgeForceCoeff)
      .setArg(1, gravityCoeff(gravity))
      .setArg(2, center._1)
      .setArg(3, center._2)
      .setArg(4, out.x)
      .setArg(5, out.y)
      .setArg(6, pos.x)
      .setArg(7, pos.y)
      .setArg(8, radius)
      .setArg(9, eOffset)
      .setArg(10, eIdx)
      .setArg(11, eWeight)

    // Only spring forces take a spring length, which depends on scale, as argument 12.
    force match {
      case f: GenSpringElectric =>
        addEdgeForcesKernel.setArg(12, f.springLength(scale))
      case _ =>
    }

    if (isGpu) {
      // With a (32, 4) local size and 1000 nodes, the global size is (32 × 1000 / 4, 4) = (8000,
      // 4). That gives 250 work groups in X, one for every 4 nodes.
      val globalSizeX = (
        edgeKernelLocalWorkSize._1 *
        alignedSize(nodeCount, edgeKernelLocalWorkSize._2.toInt) /
        edgeKernelLocalWorkSize._2
      )
      val globalSize = (globalSizeX, edgeKernelLocalWorkSize._2)
      addEdgeForcesKernel.enqueue2DRange(None, globalSize, Some(edgeKernelLocalWorkSize))
    } else {
      addEdgeForcesKernel.enqueue1DRange(None, nodeCount, None)
    }
  }

  override def acceleration(scale: Float, gravity: Float, center: (Float, Float), isNoOverlap: Boolean, nodeCount: Int,
                   out: FB2, pos: FB2, vel: FB2, dragWeights: FB, sqrtNodeWeights: FB, radius: FB,
                   eOffset: IB, eIdx: IB, eWeight: FB)
                  (implicit queue: CLCommandQueue): Unit =
    synchronized {
      // An out-of-order queue could run the edge pass before the node pass has written the out
      // buffers.
      clDebugRequire(!queue.isOutOfOrder)
      nodeForces(
        scale,
        isNoOverlap,
        nodeCount,
        out, pos, vel, dragWeights, sqrtNodeWeights, radius
      )
      addEdgeForces(
        scale,
        gravity,
        center,
        nodeCount,
        out, pos, radius,
        eOffset, eIdx, eWeight
      )
    }
}
