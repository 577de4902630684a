/*
 * Builds and caches OpenCL kernels that apply node repulsion and edge forces in a graph layout.
 * The companion turns a Force into preprocessor macros, picks GPU or CPU kernel source, and keeps
 * one implementation per (context, force) pair. prepare fills that cache for every device context
 * and ForceBuilder force, get adds missing pairs lazily, and clear releases them all. Each
 * implementation compiles four kernel variants up front, and enqueueCompute picks one, binds its
 * arguments in a fixed order and enqueues it.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.layout.force.ForceBuilder._
import com.dalvera.lwjgl.opencl.CompileOption._
import com.dalvera.lwjgl.opencl._
import org.lwjgl.opencl._

sealed trait CLNodeEdgeForce extends AutoRelease[CLNodeEdgeForce] {

  def enqueueCompute(scale: Float, isNoOverlap: Boolean, isMultiPart: Boolean, clNodeData: CLLayoutNodeData, clEdgeData: CLLayoutEdgeData)(implicit queue: CLCommandQueue): Unit
}

object CLNodeEdgeForce {

  type FB = CLMem

  val L_SIZE_X = "L_SIZE_X"
  val L_SIZE_Y = "L_SIZE_Y"

  val NODE_FORCE_AT = "NODE_FORCE_AT(inv_r)"
  val EDGE_FORCE_AT = "EDGE_FORCE_AT(r, r_in, w)"
  val SPRING_EDGE_FORCE_AT = "SPRING_EDGE_FORCE_AT(r, r_in, w, springLength)"

  val SPRING_EDGE_FORCE = "SPRING_EDGE_FORCE"
  val NO_OVERLAP = "NO_OVERLAP"
  val NO_OVERLAP_BOOST = "NO_OVERLAP_BOOST"
  val MULTI_PART = "MULTI_PART"

  val MIN_DISTANCE_COEFF = "MIN_DISTANCE_COEFF"
  val EDGE_REPULSION = "EDGE_REPULSION"

  val elementsForAlignment = 256

  private var _optimizationEnabled = true

  def disableOptimization(): Unit = synchronized { _optimizationEnabled = false }

  /**
   * Returns relaxed-math options until disableOptimization is called. Kernels are compiled when an
   * implementation is constructed, so the switch only affects implementations built afterwards.
   */
  def buildOptions: String = synchronized {
    if (_optimizationEnabled) optionString(NO_SIGNED_ZEROS, ENABLE_MAD, DENORMS_ARE_ZERO, FAST_RELAXED_MATH) else ""
  }

  /**
   * Flag macros have empty values because they only need to be defined. Numbers are formatted with
   * the US locale and an f suffix, so the OpenCL source always gets a float literal with a dot.
   * For example, 1.5 becomes 1.5000000000f, which has 11 significant digits.
   */
  def createMacros(force: Force, isNoOverlap: Boolean, isEdgeRepulsion: Boolean, isMultiPart: Boolean): String = {
    import CLBuildHelper._

    var macros = collection.mutable.Map[String, String](NODE_FORCE_AT -> force.nodeForceAtAsMacro)

    if(isNoOverlap)
      macros ++= Map(
        NO_OVERLAP -> "",
        NO_OVERLAP_BOOST -> "%.11gf".formatLocal(java.util.Locale.US, force.noOverlapRepulsionBoost),
        MIN_DISTANCE_COEFF -> "%.11gf".formatLocal(java.util.Locale.US, ForceBuilder.noOverlapMinDistanceCoeff)
      )

    if(isEdgeRepulsion)
      macros ++= Map(EDGE_REPULSION -> "")

    if(isMultiPart)
      macros ++= Map(MULTI_PART -> "")

    // A GenSpringElectric force defines SPRING_EDGE_FORCE and the spring form of the edge macro.
    // Every other force gets only EDGE_FORCE_AT, so each build has exactly one edge-force macro.
    force match {
      case sp: GenSpringElectric => macros ++= Map(
        SPRING_EDGE_FORCE -> "",
        SPRING_EDGE_FORCE_AT -> force.edgeForceAtAsMacro)
      case _ => macros ++= Map(EDGE_FORCE_AT -> force.edgeForceAtAsMacro)
    }

    buildMacros(macros.toMap)
  }

  def nodeBufferSize(elements: Int): Int = alignedSize(elements, elementsForAlignment)

  // one extra slot after the aligned node count
  def offsetBufferSize(nodeCount: Int): Int = alignedSize(nodeCount, elementsForAlignment) + 1

  def edgeBufferSize(edgeCount: Int): Int = alignedSize(edgeCount, elementsForAlignment)

  /**
   * X is the device's preferred work-group multiple, and Y fills what is left of 256 items or the
   * device maximum, capped at 4. For example, a multiple of 32 with a maximum of 1024 gives
   * min(256, 1024) / 32 = 8, which is capped to (32, 4).
   */
  def gpuKernelLocalWorkSize(device: CLDevice): (Long, Long) = {
    import CLBuildHelper._
    val sizeX = getPreferredWorkGroupSizeMultiple(device)
    val sizeY = (Math.min(elementsForAlignment, device.maxWorkGroupSize) / sizeX)
    (sizeX, Math.min(sizeY, 4))
  }

  /**
   * The GPU source is prefixed with local-size defines, and enqueueCompute later reads that size
   * back through compileWorkGroupSize.
   */
  def source(device: CLDevice): String =
    if(device.isGPU) {
      val size = gpuKernelLocalWorkSize(device)
      CLBuildHelper.buildMacros(Map(
        L_SIZE_X -> s"${size._1}",
        L_SIZE_Y -> s"${size._2}")) +
        CLBuildHelper.readRawSourceForClass(classOf[CLNodeEdgeForce], "_gpu.cl")
    } else CLBuildHelper.readRawSourceForClass(classOf[CLNodeEdgeForce], "_cpu.cl")

  private var implList = Map[(CLContext, Force), CLNodeEdgeForce]()

  /**
   * The cache is filled only when it is empty, so once get has added any entry, the remaining
   * pairs are built lazily.
   */
  def prepare(): Unit = synchronized {
    if(implList.isEmpty) {
      val contexts = Device.list.flatMap(_.clContext).toSet[CLContext]
      val list = for(ctx <- contexts; force <- ForceBuilder.list) yield (ctx, force) -> CLNodeEdgeForce(force)(ctx)

      implList = list.toMap
    }
  }

  def clear(): Unit = synchronized {
    implList.valuesIterator foreach (_.release())
    implList = Map.empty
  }

  /**
   * The key includes the context, so the same force on two contexts is compiled twice.
   */
  def get(force: Force)(implicit context: CLContext): CLNodeEdgeForce = synchronized {
    if(!implList.keySet.contains((context, force)))
      implList += (context, force) -> CLNodeEdgeForce(force)(context)

    implList((context, force))
  }

  private def apply(force: Force)(implicit context: CLContext): CLNodeEdgeForce = new CLNodeEdgeForceImpl(force)(context)
}

final protected class CLNodeEdgeForceImpl(force: Force)(implicit val context: CLContext) extends CLNodeEdgeForce {
  import CLNodeEdgeForce._

  // Exactly one device is required, because the source and the local sizes come from deviceHead.
  require(context.getInfoDevices.size == 1, "context should have one attached device.")
  private val device = context.deviceHead

  private var _isValid = true

  // one kernel for each (noOverlap, multiPart) combination
  private val kernelMap = {
    (for(isNoOverlap <- List(false, true);isMultiPart <- List(false, true)) yield {
      (isNoOverlap, isMultiPart) -> createKernel(isNoOverlap, isMultiPart)
    }).toMap
  }

  val isGPU = device.isGPU

  /**
   * Each variant gets its own program, which release reaches through kernel.getParent.
   */
  private def createKernel(noOverlap: Boolean, isMultiPart: Boolean): CLKernel = {
    val macros = createMacros(force, noOverlap, force.isEdgeRepulsive, isMultiPart)
    createCLProgram(macros + source(device))
      .build(buildOptions)
        .createKernel("nodeEdgeForce")
  }

  override def isValid: Boolean = synchronized { _isValid }
  override def content: CLNodeEdgeForceImpl = this

  /**
   * Each kernel is released before its parent program. The validity flag makes repeated calls do
   * nothing.
   */
  override def release(): Unit = synchronized {
    if(isValid) {
      kernelMap.values foreach { kernel =>
        val program = kernel.getParent

        kernel.release()
        program.release()
      }

      _isValid = false
    }
  }

  override def enqueueCompute(scale: Float, isNoOverlap: Boolean, isMultiPart: Boolean, clNodeData: CLLayoutNodeData, clEdgeData: CLLayoutEdgeData)(implicit queue: CLCommandQueue) = synchronized {
    // A mismatched node count or a queue from another context makes require throw
    // IllegalArgumentException.
    require (clNodeData.nodeCount == clEdgeData.nodeCount && queue.getParent == context)

    val nodeCount = clNodeData.nodeCount
    if(nodeCount > 0) {
      // The multi-part variant is used only when the caller asks for it and the node data is
      // multi-part.
      val useMultiPart = isMultiPart && clNodeData.isMultiPart
      val kernel = kernelMap(isNoOverlap, useMultiPart)
      val clNodeMem = clNodeData.clMem
      val clEdgeMem = clEdgeData.clMem

      // Binds a buffer at position i and returns the next position.
      @inline def setKernelArg(i: Int, mem: CLMem) = {
        kernel.setArg(i, mem)
        i + 1
      }

      kernel
        .setArg(0, force.nodeForceCoeff(scale))
        .setArg(1, force.edgeForceCoeff)
        .setArg(2, nodeCount)

      // Optional buffers shift the later argument positions. A force that is not edge-repulsive on
      // single-part data puts offset at 7, and with both weight and partId present, offset moves
      // to 9.
      var i = 3
      i = setKernelArg(i, clNodeMem.accel)
      i = setKernelArg(i, clNodeMem.x)
      i = setKernelArg(i, clNodeMem.y)
      i = setKernelArg(i, clNodeMem.radius)
      if(force.isEdgeRepulsive) i = setKernelArg(i, clNodeMem.weight)
      if(useMultiPart) i = setKernelArg(i, clNodeMem.partId)
      i = setKernelArg(i, clEdgeMem.offset)
      i = setKernelArg(i, clEdgeMem.neighbor)
      i = setKernelArg(i, clEdgeMem.weight)

      force match {
        case sp: GenSpringElectric =>
          kernel.setArg(i, sp.springLength(scale))
          i += 1
        case _ =>
      }

      if(isGPU) {
        // The local size is read from the compiled kernel, which matches the L_SIZE defines.
        val localWorkSize = kernel.compileWorkGroupSize(device)

        // With a local size of (32, 4), a tile is 128 nodes, so an aligned count of 384 gives 3
        // tiles.
        val elementsPerTile = (localWorkSize(0) * localWorkSize(1)).toInt

        val alignedCount = alignedSize(nodeCount, elementsPerTile)
        val numTiles = alignedCount / elementsPerTile

        // Debug check that the tile size divides 256, the alignment used for the buffer sizes.
        clDebugRequire(elementsForAlignment % elementsPerTile == 0)

        kernel.setArg(i, numTiles)
        // Global Y equals local Y, so there is one group row, and X spans alignedCount / localX
        // groups.
        kernel.enqueue2DRange(None, (alignedCount, localWorkSize(1)), Some((localWorkSize(0), localWorkSize(1))))
      } else {
        // each work item handles four nodes
        val globalSize = alignedSize(nodeCount, 4) / 4
        // The local size is left for the OpenCL runtime to choose.
        kernel.enqueue1DRange(None, globalSize, None)
      }
    }
  }
}
