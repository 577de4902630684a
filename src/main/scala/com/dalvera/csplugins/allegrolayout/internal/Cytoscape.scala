/*
 * Adapts the Cytoscape plugin API to the layout code. Implicit wrappers give property-style access
 * to node positions and sizes, edge endpoints and numeric row values, and run plain closures as
 * tasks on a task manager. graphFrom turns a network view, or some of its node views, into a Graph
 * whose nodes carry a radius and whose edges carry a weight from a caller-supplied function. The
 * remaining helpers pick visible or selected node views, count visible nodes and non-loop edges,
 * and read edge weights with a fallback.
 */
package com.dalvera.csplugins.allegrolayout.internal

import java.awt.event.ActionEvent
import javax.swing.{Action, ImageIcon}

import com.dalvera.graph.layout.Graph
import org.cytoscape.application.swing.AbstractCyAction
import org.cytoscape.model.{CyEdge, CyNetwork, CyNode, CyRow, CyIdentifiable}
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.view.presentation.property.BasicVisualLexicon._
import org.cytoscape.work.{Task, TaskIterator, TaskMonitor}

import scala.util.Try

object Cytoscape {
  object Implicits {

    implicit class TaskManagerWrapper[T, C](x: org.cytoscape.work.TaskManager[T, C]) {

      /**
       * Wraps the function in a one-task iterator and hands it to the manager, which later calls
       * run with its own monitor. Cancelling only evaluates the onCancel block and does not stop
       * the function itself.
       */
      def executeTaskWithMonitor(task: TaskMonitor => Unit, onCancel: => Unit = {}): Unit = {
        x.execute(new TaskIterator(new Task {
          override def cancel(): Unit = {
            onCancel
          }

          override def run(taskMonitor: TaskMonitor): Unit = {
            task(taskMonitor)
          }
        }))
      }

      /**
       * Both blocks are by-name, so nothing is evaluated here. The task runs only when the manager
       * calls run, and the monitor is ignored.
       */
      def executeTask(task: => Unit, onCancel: => Unit = {}): Unit = {
        x.execute(new TaskIterator(new Task {
          override def cancel(): Unit = {
            onCancel
          }

          override def run(taskMonitor: TaskMonitor): Unit = {
            task
          }
        }))
      }
    }

    implicit class CyNetworkWrapper (network: CyNetwork) {
      /**
       * Unset values and non-numeric columns come back as None, through the Try in CyRowWrapper,
       * instead of throwing.
       */
      def getDoubleOption(model: CyIdentifiable, attribute: String): Option[Double] = network.getRow(model).getDoubleOption(attribute)
      def getFloatOption(model: CyIdentifiable, attribute: String): Option[Float] = network.getRow(model).getFloatOption(attribute)
    }

    implicit class CyNodeViewWrapper(nv: View[CyNode]) {
      def x: Double = nv.getVisualProperty(NODE_X_LOCATION)
      /**
       * The getter and setter pair allows assignment syntax such as nv.x = 10.0, which writes the
       * visual property on the view.
       */
      def x_= (value: Double): Unit = nv.setVisualProperty(NODE_X_LOCATION, value)

      def y: Double = nv.getVisualProperty(NODE_Y_LOCATION)
      def y_= (value: Double): Unit = nv.setVisualProperty(NODE_Y_LOCATION, value)

      def width: Double = nv.getVisualProperty(NODE_WIDTH)
      def width_= (value: Double): Unit = nv.setVisualProperty(NODE_WIDTH, value)

      def height: Double = nv.getVisualProperty(NODE_HEIGHT)
      def height_= (value: Double): Unit = nv.setVisualProperty(NODE_HEIGHT, value)
    }

    implicit class CyEdgeViewWrapper(ev: View[CyEdge]) {
      def source: CyNode = ev.getModel.getSource
      def target: CyNode = ev.getModel.getTarget
      def isDirected: Boolean = ev.getModel.isDirected
    }

    implicit class CyEdgeWrapper(edge: CyEdge) {
      def getDouble(attribute: String)(implicit network: CyNetwork): Option[Double] = network.getRow(edge).getDoubleOption(attribute)
    }

    implicit class CyRowWrapper(row: CyRow) {
      /**
       * Integer, Long and Double columns are widened or unboxed to Double, so a Long column
       * holding 3 gives 3.0. An unset value or any other column type throws
       * IllegalArgumentException.
       */
      def getDouble(attribute: String): Double = {
        if (row.isSet(attribute)) {
          val colType = row.getTable.getColumn(attribute).getType
          if (colType == classOf[Integer])
            row.get(attribute, classOf[Integer]).doubleValue
          else if (colType == classOf[java.lang.Long])
            row.get(attribute, classOf[java.lang.Long]).doubleValue
          else if (colType == classOf[java.lang.Double])
            row.get(attribute, classOf[java.lang.Double]).toDouble
          else
            throw new IllegalArgumentException(s"failed to get double value in the attribute: $attribute")
        } else throw new IllegalArgumentException(s"No value in the attribute: $attribute")
      }

      /**
       * Mirrors getDouble but narrows to Float, so Long and Double values can lose precision. Its
       * error message still says double.
       */
      def getFloat(attribute: String): Float = {
        if (row.isSet(attribute)) {
          val colType = row.getTable.getColumn(attribute).getType
          if (colType == classOf[Integer])
            row.get(attribute, classOf[Integer]).floatValue
          else if (colType == classOf[java.lang.Long])
            row.get(attribute, classOf[java.lang.Long]).floatValue
          else if (colType == classOf[java.lang.Double])
            row.get(attribute, classOf[java.lang.Double]).floatValue
          else
            throw new IllegalArgumentException(s"failed to get double value in the attribute: $attribute")
        } else throw new IllegalArgumentException(s"No value in the attribute: $attribute")
      }

      /**
       * Try turns the IllegalArgumentException, like any other non-fatal exception, into None.
       */
      def getDoubleOption(attribute: String): Option[Double] = Try(getDouble(attribute)).toOption
      def getFloatOption(attribute: String): Option[Float] = Try(getFloat(attribute)).toOption
    }

  }

  /**
   * The handler receives the action instance itself when it fires. The menu and the optional icon
   * are set once, in the anonymous class constructor.
   */
  def cyAction(menu: String, name: String, icon: Option[ImageIcon] = None)(handler: AbstractCyAction => Unit): AbstractCyAction =
    new AbstractCyAction(name) {
      override def actionPerformed(e: ActionEvent): Unit = handler(this)
      setPreferredMenu(menu)
      // map is used only for its side effect, so the icon is stored only when it is Some.
      icon.map(putValue(Action.SMALL_ICON, _))
    }

  def graphFrom(view: CyNetworkView, nodes: java.util.Collection[View[CyNode]], edgeWeightOp: CyEdge => Float): Graph[View[CyNode]] = {
    import scala.collection.JavaConversions._
    import Implicits._
    // Precondition: the given node collection must not hold more entries than the view has node
    // views. Otherwise require throws IllegalArgumentException.
    require(nodes.size <= view.getNodeViews.size)
    // The radius is half the larger side, so a 30 by 50 node gets 25.
    def radius(nv: View[CyNode]): Float = math.max(nv.width, nv.height).toFloat / 2f
    def toNodeView(node: CyNode) = view.getNodeView(node)
    implicit val network: CyNetwork = view.getModel

    // Each node tuple holds the view, its radius and a third field that starts at 0f.
    val nodeList: Seq[(View[CyNode], Float, Float)] = nodes.map(nv => (nv, radius(nv), 0f)).toSeq
    def isValidEdge(e: CyEdge): Boolean = nodes.contains(toNodeView(e.getSource)) && nodes.contains(toNodeView(e.getTarget))
    // only a subset of nodes is given: keep the edges whose both ends are in it
    val edges = if (nodes.size < view.getNodeViews.size) network.getEdgeList.filter(isValidEdge).toSeq else network.getEdgeList.toSeq
    val edgeList: Seq[(View[CyNode], View[CyNode], Float)] = edges.map(e => (toNodeView(e.getSource), toNodeView(e.getTarget), edgeWeightOp(e)))

    // get makes this call fail when the builder reports that it could not build from these lists.
    Graph.Builder.fromList(nodeList, edgeList, false).get.updateNodeWeight().toGraph
  }

  private def isVisible(nv: View[CyNode]): Boolean = nv.getVisualProperty(NODE_VISIBLE)

  def visibleNodesOf(view: CyNetworkView): java.util.List[View[CyNode]] = {
    import scala.collection.JavaConverters._
    view.getNodeViews.asScala.filter(isVisible).toList.asJava
  }

  def selectedNodeViewsOf(view: CyNetworkView, nonHidden: Boolean): java.util.List[View[CyNode]] = {
    import scala.collection.JavaConverters._
    // With nonHidden false every selected view is returned. With true, selected views whose
    // NODE_VISIBLE is false are dropped.
    view.getNodeViews.asScala.filter(nv => nv.getVisualProperty(NODE_SELECTED) && (!nonHidden || isVisible(nv))).toList.asJava
  }

  def visibleNodeCount(nodes: java.util.Collection[View[CyNode]]): Int = {
    import scala.collection.JavaConverters._
    nodes.asScala.count(isVisible)
  }

  /**
   * Self-loops are not counted, as the layout adapters leave them out.
   */
  def visibleEdgeCount(edges: java.util.Collection[View[CyEdge]], nonHidden: Boolean): Int = {
    import scala.collection.JavaConverters._
    // Self-loops are always excluded. The EDGE_VISIBLE check applies only when nonHidden is true.
    edges.asScala.count(ev => ev.getModel.getSource != ev.getModel.getTarget && (!nonHidden || ev.getVisualProperty(EDGE_VISIBLE)))
  }

  def edgeWeights(edges: Seq[CyEdge], attribute: String, default: Double)(implicit network: CyNetwork): Seq[Double] = {
    import Implicits._
    // A missing or non-numeric value falls back to the default, so an unset attribute with a
    // default of 1.0 yields 1.0 for that edge.
    edges.map(network.getDoubleOption(_, attribute).getOrElse(default))
  }

}
