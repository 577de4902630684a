/*
 * Runs the layout algorithms end to end on stub network views, through a host whose task manager
 * runs task iterators on one daemon thread and whose undo support only records edits. The tests
 * cover moved nodes with an undoable edit, licence notices for the professional layouts, one, two
 * and many nodes, component processing, selected and visible node sets, the iteration limit and
 * cancel, randomization, edge weight normalisers and the OpenCL fallback. LayoutHost's finite and
 * spread are the shared checks on final positions, and ControlPanelTest imports the same host.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import java.util.concurrent.{ConcurrentLinkedQueue, Executors, ThreadFactory, TimeUnit}

import com.dalvera.TestSupport._
import com.dalvera.csplugins.allegrolayout.internal.layout.ComponentProcessing
import com.dalvera.graph.layout.force.{Device, WeightNormalizer}
import cytoscape.stub.model.{StubNetwork, StubNetworkView}
import org.cytoscape.model.{CyNetwork, CyNode}
import org.cytoscape.view.layout.LayoutEdit
import org.cytoscape.view.model.View
import org.cytoscape.view.presentation.property.BasicVisualLexicon._
import org.cytoscape.work.swing.DialogTaskManager
import org.cytoscape.work.undo.{AbstractCyEdit, UndoSupport}
import org.cytoscape.work.{TaskIterator, TaskMonitor}
import org.junit.Assert._
import org.junit.{Assume, BeforeClass, Test}

import scala.collection.JavaConverters._

/** Host services as the layouts use them: tasks run on a thread of their own, edits are recorded. */
object LayoutHost {
  /**
   * Acts as both the manager and the monitor of every task it runs, so titles and status messages
   * land in messages, where said searches them by substring.
   */
  class Tasks extends DialogTaskManager with TaskMonitor {
    val messages = new ConcurrentLinkedQueue[String]()
    /**
     * A single thread runs iterators in submission order; the daemon flag keeps it from holding
     * the JVM open.
     */
    private val pool = Executors.newSingleThreadExecutor(new ThreadFactory {
      def newThread(r: Runnable): Thread = { val t = new Thread(r, "task"); t.setDaemon(true); t }
    })
    /**
     * Written on the caller's thread and read in await; it stays null until execute is first
     * called, so await before that throws NullPointerException.
     */
    @volatile private var last: java.util.concurrent.Future[_] = null
    /**
     * Each call replaces last, so await waits only for the most recent iterator.
     */
    def execute(it: TaskIterator): Unit = last = pool.submit(new Runnable { def run(): Unit = while (it.hasNext) it.next().run(Tasks.this) })
    /** Waits for the tasks last given; a task's failure is thrown here. */
    def await(): Unit = last.get(60, TimeUnit.SECONDS)
    def said(part: String): Boolean = messages.asScala.exists(_.contains(part))
    def setTitle(title: String): Unit = messages.add(title)
    def setProgress(progress: Double): Unit = ()
    def setStatusMessage(message: String): Unit = messages.add(message)
  }

  class Undo extends UndoSupport {
    val edits = new ConcurrentLinkedQueue[AbstractCyEdit]()
    def postEdit(edit: AbstractCyEdit): Unit = edits.add(edit)
  }

  /**
   * A NaN or infinite coordinate makes x + y NaN or infinite, so one check per node covers both
   * axes.
   */
  def finite(view: StubNetworkView): Boolean = positions(view).forall { case (x, y) => !(x + y).isNaN && !(x + y).isInfinite }

  def distance(a: (Double, Double), b: (Double, Double)): Double = math.hypot(a._1 - b._1, a._2 - b._2)

  /** No two nodes share a place. */
  def spread(view: StubNetworkView): Boolean = positions(view).toList.combinations(2).forall { case List(a, b) => distance(a, b) > 1 }
}

object LayoutAlgorithmTest {
  /** The device list is made once, on first use: OpenCL is loaded first, as the Activator does. */
  @BeforeClass def loadOpenCL(): Unit = LayoutAlgorithm.initialize()
}

class LayoutAlgorithmTest {
  import LayoutHost._

  private val undo = new Undo
  /**
   * Every test that does not name an algorithm runs this one, the variant without edge repulsion.
   */
  private val springElectric = LayoutAlgorithm.springElectric(edgeRepulsion = false, undo)

  /**
   * An empty nodes set means no selection, and a null attribute means no edge weight column. The
   * method blocks until the tasks end, rethrowing a task failure, and returns the host so its
   * messages can be checked.
   */
  private def run(view: StubNetworkView, context: LayoutContext = new LayoutContext, nodes: Seq[View[CyNode]] = Nil,
                  attribute: String = null, algorithm: LayoutAlgorithm = springElectric): Tasks = {
    val tasks = new Tasks
    tasks.execute(algorithm.createTaskIterator(view, context, new java.util.HashSet(nodes.asJava), attribute))
    tasks.await()
    tasks
  }

  @Test def springElectricFromLayoutMenuMovesNodesAndPostsUndoEdit(): Unit = {
    // A six-node ring with a chord 0-3.
    val (net, view) = network(6, 0 -> 1, 1 -> 2, 2 -> 3, 3 -> 4, 4 -> 5, 5 -> 0, 0 -> 3)
    val before = positions(view).toList
    run(view, springElectric.getDefaultLayoutContext)
    assertTrue(finite(view) && spread(view))
    assertNotEquals(before, positions(view).toList)
    // Exactly one edit must have been posted, and it must be a LayoutEdit; anything else is a
    // MatchError.
    val edit = undo.edits.asScala.toList match { case List(e: LayoutEdit) => e }
    assertEquals("Allegro Spring-Electric", edit.getPresentationName)
    edit.undo()
    assertEquals(before, positions(view).toList)
    // The name of the last layout is stored in the network's hidden attribute table.
    assertEquals("Allegro Spring-Electric", net.getRow(net, CyNetwork.HIDDEN_ATTRS).get("layoutAlgorithm", classOf[String]))
  }

  @Test def licensedLayoutsWithoutLicenceShowNoticeAndMoveNothing(): Unit = {
    import LayoutAlgorithm.{fruchtermanReingold, strongClustering, weakClustering}
    // The six variants that need the professional licence.
    for (algorithm <- Seq(LayoutAlgorithm.springElectric(true, undo), fruchtermanReingold(true, undo), weakClustering(false, undo),
      weakClustering(true, undo), strongClustering(false, undo), strongClustering(true, undo))) {
      val (_, view) = network(4, 0 -> 1, 1 -> 2)
      val before = positions(view).toList
      val (tasks, notices) = closingDialogs(2000)(run(view, algorithm = algorithm))
      // Exactly one notice is expected per algorithm, and it names the algorithm by its toString.
      assertEquals(algorithm.toString, 1, notices.size)
      assertTrue(notices.head, notices.head.contains("The professional license is required") && notices.head.contains(algorithm.toString))
      assertTrue(tasks.said("The professional license is required"))
      assertEquals(before, positions(view).toList)
    }
    // No refused run posted an undo edit.
    assertTrue(undo.edits.isEmpty)
    // the plain Fruchterman-Reingold is free
    val (_, view) = network(2, 0 -> 1)
    assertTrue(fruchtermanReingold(false, undo).createTask(view, new LayoutContext, null, null, false).isInstanceOf[ForceLayoutTask])
  }

  @Test def oneTwoAndManyNodesGetFinitePlaces(): Unit = {
    // Seed 7 gives the same 40-node graph each run; self-loops are filtered out, while repeated
    // pairs may stay.
    val random = new scala.util.Random(7)
    val edges = Seq.fill(60)(random.nextInt(40) -> random.nextInt(40)).filter { case (s, t) => s != t }
    // One node, two nodes with and without an edge, and the random 40-node graph.
    for ((nodes, edges) <- Seq(1 -> Nil, 2 -> Seq(0 -> 1), 2 -> Nil, 40 -> edges)) {
      val (_, view) = network(nodes, edges: _*)
      run(view)
      assertTrue(s"$nodes nodes: ${positions(view).toList}", finite(view) && spread(view))
    }
  }

  @Test def componentsAreLaidOutApartBothIndependentlyAndAsAWhole(): Unit = {
    for (processing <- ComponentProcessing.list) {
      // two triangles that start interleaved, and a lone node
      val (_, view) = network(7, 0 -> 2, 2 -> 4, 4 -> 0, 1 -> 3, 3 -> 5, 5 -> 1)
      val context = new LayoutContext
      context.setSelectedComponentProcessing(processing)
      run(view, context)
      assertTrue(finite(view))
      val p = positions(view).toIndexedSeq
      // nodes are 60 wide: nodes of two parts end well apart
      val between = for (Seq(a, b) <- Seq(Seq(0, 2, 4), Seq(1, 3, 5), Seq(6)).combinations(2).toSeq; i <- a; j <- b) yield distance(p(i), p(j))
      assertTrue(s"$processing: $p", between.min > 100)
    }
  }

  @Test def onlySelectedOrVisibleNodesMove(): Unit = {
    val (_, view) = network(5, 0 -> 1, 1 -> 2, 2 -> 3, 3 -> 4)
    val before = positions(view).toList
    val nodes = nodeViews(view).asScala
    // Only nodes 1-3 are handed to the task.
    run(view, nodes = Seq(1, 2, 3).map(nodes))
    val after = positions(view).toList
    assertEquals(Seq(0, 4).map(before), Seq(0, 4).map(after))
    assertTrue(Seq(1, 2, 3).map(before) != Seq(1, 2, 3).map(after) && finite(view) && spread(view))
    // no selection: all nodes but the hidden
    nodes(4).setVisualProperty(NODE_VISIBLE, false)
    run(view)
    assertEquals(before(4), positions(view).toList(4))
    // The second run moves each of nodes 0-3 from where the first run left them.
    assertTrue((0 to 3).forall(i => after(i) != positions(view).toList(i)))
  }

  @Test def iterationLimitNoOverlapPassAndCancelEndTheLayoutAsSet(): Unit = {
    val context = new LayoutContext
    context.maxIterations = 5
    context.noOverlapIterations = false
    // Five iterations with the no-overlap pass off: the messages must report the limit and no
    // overlap step.
    val limited = run(network(8, 0 -> 1, 1 -> 2, 2 -> 3)._2, context)
    assertTrue(limited.messages.toString, limited.said("completed at 5 iteration") && !limited.said("overlapping"))
    val (_, view) = network(8, 0 -> 1, 1 -> 2, 2 -> 3)
    val task = springElectric.createTask(view, new LayoutContext, null, null, false)
    // Cancelled before it runs, so the messages must say so with no overlap pass, and the
    // positions must stay finite.
    task.cancel()
    val tasks = new Tasks
    tasks.execute(new TaskIterator(task))
    tasks.await()
    assertTrue(tasks.messages.toString, tasks.said("has been cancelled") && !tasks.said("overlapping") && finite(view))
  }

  @Test def randomizeSpreadsNodesThatShareAPlace(): Unit = {
    val (_, view) = network(4, 0 -> 1, 1 -> 2, 2 -> 3)
    // All four nodes start on the same point, (5, 5).
    for (nv <- nodeViews(view).asScala) { nv.setVisualProperty(NODE_X_LOCATION, 5.0); nv.setVisualProperty(NODE_Y_LOCATION, 5.0) }
    val context = new LayoutContext
    // With randomize on, the shared start must still end with every pair more than 1 apart.
    context.randomize = true
    run(view, context)
    assertTrue(positions(view).toList.toString, finite(view) && spread(view))
  }

  @Test def edgeWeightAttributeIsNormalisedAsChosen(): Unit = {
    // a heavy edge 0-1 and a light one 1-2: the linear normaliser makes the heavy one the shorter, the inverse one the longer
    for ((normaliser, heavyShorter) <- Seq(WeightNormalizer.linear -> true, WeightNormalizer.invLinear -> false)) {
      val net = new StubNetwork("weighted")
      val n = Seq.fill(3)(net.addNode())
      net.getDefaultEdgeTable.createColumn("weight", classOf[java.lang.Double], false)
      // Edge 0-1 weighs 10 and edge 1-2 weighs 1.
      net.getRow(net.addEdge(n(0), n(1), false)).set("weight", 10.0)
      net.getRow(net.addEdge(n(1), n(2), false)).set("weight", 1.0)
      val view = new StubNetworkView(net)
      val context = new LayoutContext
      // The normaliser is set on the context's edge weight settings, and the "weight" column is
      // named in run.
      context.edgeWeightContext.weightType.setSelectedValue(normaliser)
      run(view, context, attribute = "weight")
      val p = positions(view).toIndexedSeq
      assertEquals(s"$normaliser: $p", heavyShorter, distance(p(0), p(1)) < distance(p(1), p(2)))
    }
  }

  @Test def openCLDeviceFallsBackToNoAccelerationInCommunityEdition(): Unit = {
    val cl = Device.list.find(_.isCL)
    // Skips the test, rather than failing it, when no OpenCL device is listed.
    Assume.assumeTrue("no OpenCL device listed", cl.isDefined)
    // an OpenCL device set past the context's check: the task runs without it and resets the context
    val context = new LayoutContext
    context.setSelectedDevice(cl.get)
    val (_, view) = network(4, 0 -> 1, 1 -> 2)
    val tasks = run(view, context)
    assertTrue(tasks.messages.toString, tasks.said("OpenCL: No Acceleration") && finite(view))
    // The task also writes the fallback back into the context it was given.
    assertEquals(Device.nonCL, context.getSelectedDevice)
  }
}
