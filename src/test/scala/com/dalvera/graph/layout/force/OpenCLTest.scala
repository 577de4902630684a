/*
 * Checks that an OpenCL device is listed and that it computes the same forces as the CPU path.
 * Native OpenCL is loaded once before any test, and the device is looked up in Device.list each
 * time it is used. Each call of graph builds a fresh adapter, so every test moves its own nodes.
 * The force comparison runs each model with and without no-overlap and multi-part options, then
 * the last test runs a short full layout on the device.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.util.Vector2d
import com.dalvera.lwjgl.LWJGLLoader
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

object OpenCLTest {
  /**
   * Asserting success makes a failed native load stop the class setup, rather than failing later
   * on an empty device list.
   */
  @BeforeClass def loadOpenCL(): Unit = assertTrue(LWJGLLoader.initialize().isSuccess)
}

/** The OpenCL device (PoCL's CPU device here), started behind the licence check. */
class OpenCLTest {
  /**
   * Throws NoSuchElementException from get if no CL device is listed.
   */
  private def clDevice = Device.list.find(_.isCL).get

  /** Two components: a 12-node ring with chords, and three nodes on a path. */
  private def graph = DefaultForceLayoutAdapter[Int](
    IndexedSeq.tabulate(15)(i => (i, (37f * i % 200 + 3f * i, 53f * i % 170), 8f + i % 4)),
    (0 until 12).map(i => (i, (i + 1) % 12, 1f + i % 3)) ++ Seq((0, 6, 2f), (3, 9, 1f), (12, 13, 1f), (13, 14, 3f)), false)

  @Test def devicesListTheOpenCLDeviceBesideNoAcceleration(): Unit = {
    assertTrue(clDevice.isCpuCL)
    assertEquals("No Acceleration", Device.nonCL.name)
    assertEquals(clDevice, Device.mostPowerfulDevice)
  }

  @Test def deviceForcesMatchTheCpuPathForEveryModel(): Unit = {
    val single = graph
    val n = single.nodeCount
    // These starting positions are written once and reused for every model and option pair.
    val x = LayoutNodeData.nodeFloatBuffer(n); val y = LayoutNodeData.nodeFloatBuffer(n)
    single.nodes.foreach { node => x.put(node.x); y.put(node.y) }
    for (model <- LayoutModelManager.list; noOverlap <- Seq(false, true); multiPart <- Seq(None, Some(MultiPartLayoutOption(None)))) {
      // Multi-part layouts get the graph split into its parts, as ForceLayoutTask gives them.
      val g = if (multiPart.isDefined) single.toMultiPart else single
      // Index 0 holds the device result and index 1 the CPU result.
      val forces = Seq(clDevice, Device.nonCL).map { device =>
        val acc = Accelerator[Int, ForceLayoutNode[Int]](device)
        acc.layoutModel = model
        acc.noOverlap = noOverlap
        acc.multiPartOption = multiPart
        acc.gravity = Gravity(0.5f, Gravity.Circular)
        acc.setGraph(g, identity)
        val out = LayoutNodeData.nodeFloatBuffer(2 * n)
        acc.compute(x, y, new Array[Float](2 * n), _ => Vector2d(50, 50), out)
        // Each accelerator is released before the next one is built.
        acc.release()
        Array.tabulate(2 * n)(out.get)
      }
      // The tolerance scales with the largest CPU force. For example, a peak of 200 allows each
      // entry to differ by 0.2.
      val scale = forces(1).map(math.abs).max
      for (i <- 0 until 2 * n)
        assertEquals(s"${model.name}, no-overlap $noOverlap, $multiPart, entry $i", forces(1)(i), forces(0)(i), 1e-3f * scale)
    }
  }

  @Test def layoutOnTheDeviceGivesFinitePlaces(): Unit = {
    val g = graph
    val layout = ForceLayoutBuilder.createLayout[Int, ForceLayoutNode[Int]]()
    layout.device = clDevice
    layout.enqueueSetGraph(g, identity)
    Await.result(layout.enqueueConditionedLayout(300, None), 60.seconds)
    layout.release()
    assertTrue(g.nodes.forall(node => !(node.x + node.y).isNaN && !(node.x + node.y).isInfinite))
    // Having as many distinct places as nodes means no two nodes ended on the same point.
    assertTrue(g.nodes.map(node => (node.x, node.y)).distinct.size == g.nodeCount)
  }
}
