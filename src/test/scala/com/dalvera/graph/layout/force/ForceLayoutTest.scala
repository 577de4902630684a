package com.dalvera.graph.layout.force

import com.dalvera.TestSupport.eventually
import org.junit.Assert._
import com.dalvera.lwjgl.LWJGLLoader
import org.junit.{BeforeClass, Test}

import scala.concurrent.Await
import scala.concurrent.duration._

object ForceLayoutTest {
  /** The device list is made once, on first use: OpenCL is loaded first, as the program does. */
  @BeforeClass def loadOpenCL(): Unit = LWJGLLoader.initialize()
}

/** The force engine as the layouts drive it, licensed models included (started behind the licence check). */
class ForceLayoutTest {
  private type Graph = ForceLayoutAdapter[Int, ForceLayoutNode[Int]]

  /** A ring of nodes 40 wide, placed on a grid of three columns unless places are given. */
  private def ring(n: Int, places: Int => (Float, Float) = i => (100f * (i % 3), 100f * (i / 3))): Graph =
    DefaultForceLayoutAdapter[Int](IndexedSeq.tabulate(n)(i => (i, places(i), 20f)), (0 until n).map(i => (i, (i + 1) % n, 1f)), false)

  private def layout(model: LayoutModel) = {
    val layout = ForceLayoutBuilder.createLayout[Int, ForceLayoutNode[Int]]()
    layout.device = Device.nonCL
    layout.layoutModel = model
    layout.gravity = Gravity(1, Gravity.Circular)
    layout
  }

  private def places(graph: Graph) = graph.nodes.map(n => (n.x, n.y)).toList

  private def finiteAndSpread(graph: Graph) = places(graph).forall { case (x, y) => !(x + y).isNaN && !(x + y).isInfinite } &&
    places(graph).combinations(2).forall { case List((x1, y1), (x2, y2)) => math.hypot(x1 - x2, y1 - y2) > 1 }

  @Test def everyModelLaysOutAGraph(): Unit = for (model <- LayoutModelManager.list) {
    val graph = ring(7)
    val before = places(graph)
    val l = layout(model)
    l.enqueueSetGraph(graph, identity)
    Await.result(l.enqueueConditionedLayout(3000, Some(30)), 60.seconds)
    l.release()
    assertTrue(s"$model: ${places(graph)}", finiteAndSpread(graph) && places(graph) != before)
  }

  /** Part 0 was moved after its center was stored: the parts are arranged around the stored center. */
  @Test def partsAreArrangedBesidePartZero(): Unit = {
    val g = DefaultForceLayoutAdapter[Int](IndexedSeq.tabulate(7)(i => (i, (if (i < 4) 30f * i else 500f + 30f * i, if (i < 4) 0f else 400f), 10f)),
      Seq((0, 1, 1f), (1, 2, 1f), (2, 3, 1f), (4, 5, 1f), (5, 6, 1f)), false).toMultiPart
    val stored = g.partCenters(0)
    for (n <- g.nodes if g.partIds(n.index) == 0) n.x += 1000f
    g.arrangeNodesByParts(1000f, 50f, descendingOrder = true)
    def part(id: Int) = g.nodes.filter(n => g.partIds(n.index) == id)
    assertEquals(stored.x, part(0).map(_.x).sum / part(0).size, 1e-3f)
    assertEquals(part(0).map(n => n.x + n.radius).max + 50f, part(1).map(n => n.x - n.radius).min, 1e-3f)
    assertEquals(part(0).map(n => n.y - n.radius).min, part(1).map(n => n.y - n.radius).min, 1e-3f)
  }

  /** The data handed to the kernels: edge counts as stored, and float macros with a decimal point in a decimal-comma locale. */
  @Test def kernelInputsReadAsStored(): Unit = {
    val graph = ring(7)
    val edges = LayoutEdgeData.allocate(7, graph.sumOfDegrees)
    edges.store(graph, identity)
    assertEquals(graph.sumOfDegrees, edges.edgeCount2)

    val force = SpringElectricModel.force
    def macros = (CLNodeEdgeForce.createMacros(force, true, false, false), CLNodeNodeForce.createMacros(force, true))
    val expected = macros
    val locale = java.util.Locale.getDefault
    java.util.Locale.setDefault(java.util.Locale.GERMANY)
    try assertEquals(expected, macros) finally java.util.Locale.setDefault(locale)
  }

  @Test def cancelEndsAnEndlessLayout(): Unit = {
    val l = layout(SpringElectricModel)
    l.enqueueSetGraph(ring(30), identity)
    val f = l.enqueueConditionedLayout(Int.MaxValue, None, waitUntilStart = true)
    assertTrue(eventually(5000)(l.iteration > 10))
    l.cancel()
    Await.result(f, 10.seconds)
    assertTrue(l.cancelled)
    l.release()
    assertFalse(l.isValid)
  }

  @Test def continuousLayoutTakesAGraphGrownWhileRunning(): Unit = {
    val l = layout(SpringElectricModel)
    val small = ring(4)
    l.enqueueSetGraph(small, identity)
    val f = l.enqueueContinuousLayout(serialConvergedForIdle = 30)
    assertTrue(eventually(5000)(l.iteration > 20))
    val grown = ring(5, i => if (i < 4) (small.nodes(i).x, small.nodes(i).y) else (900f, 900f))
    l.syncGraph(grown, identity)
    val iteration = l.iteration
    assertTrue(eventually(5000)(l.iteration > iteration + 20))
    assertFalse(f.isCompleted)
    assertTrue(places(grown).toString, finiteAndSpread(grown) && places(grown)(4) != ((900f, 900f)))
    l.cancel()
    Await.result(f, 10.seconds)
    l.release()
  }
}
