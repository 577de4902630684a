/*
 * Helpers for Cytoscape plugins that build menu actions, measure node views and read numeric table
 * attributes. Implicit wrappers, imported at the top of the object, add typed getters to networks,
 * rows, edges and views, so edgeWeights and averageRadiusOf can read values directly. Every
 * numeric read ends in CyRowWrapper, which converts Integer, Long or Double columns and throws on
 * anything else. The Option variants turn those throws into None, which callers replace with a
 * default.
 */
package com.dalvera.graph.adapter.cytoscape

import java.awt.event.ActionEvent
import javax.swing.ImageIcon

import org.cytoscape.application.swing.AbstractCyAction
import org.cytoscape.model._
import org.cytoscape.view.model.{CyNetworkView, View}
import org.cytoscape.view.presentation.property.BasicVisualLexicon.{NODE_HEIGHT, NODE_WIDTH, NODE_X_LOCATION, NODE_Y_LOCATION}

import scala.util.Try

import scala.collection.JavaConverters._

object CytoscapeUtil {
  import Implicits._

  /**
   * Creates an action placed under the given menu path. The handler receives the action itself, so
   * it can reach that action's state when it is triggered.
   */
  def cyAction(menu: String,
               name: String,
               icon: Option[ImageIcon] = None)
              (handler: (AbstractCyAction) => Unit) = new AbstractCyAction(name) {
    setPreferredMenu(menu)

    // A given icon becomes the action's small icon; None leaves the icon unset.
    icon.map { putValue(javax.swing.Action.SMALL_ICON, _) }

    override def actionPerformed(e: ActionEvent) = handler(this)
  }

  /**
   * Averages node radii, where each radius is half the node's larger side. For example, nodes of
   * 40x20 and 10x10 give (20 + 5) / 2 = 12.5. With no node views, the float division yields NaN.
   */
  def averageRadiusOf(view: CyNetworkView): Float = {
    def radius(nv: View[CyNode]): Float =  math.max(nv.width, nv.height).toFloat * 0.5f

    val nodeViews = view.getNodeViews
    nodeViews.asScala.foldLeft(0f) {
      (sum, nv) => sum + radius(nv)
    } / nodeViews.size
  }

  /**
   * Returns one weight per edge, in the same order as the edges. An unset or non-numeric value
   * falls back to default.
   */
  def edgeWeights(edges: Seq[CyEdge], attribute: String, default: Double)(implicit network: CyNetwork): Seq[Double] = edges.map {
    edge =>
      network.getDoubleOption(edge, attribute).getOrElse(default)
  }

  object Implicits {
    implicit class CyNetworkWrapper(network: CyNetwork) {
      def getDoubleOption(model: CyIdentifiable, attribute: String): Option[Double] =
        network.getRow(model).getDoubleOption(attribute)

      def getFloatOption(model: CyIdentifiable, attribute: String): Option[Float] =
        network.getRow(model).getFloatOption(attribute)

      /**
       * Reads the NAME column from the network's own row, not from a node or edge row.
       */
      def name: String = network.getRow(network).get(CyNetwork.NAME, classOf[String])
    }

    implicit class CyNodeViewWrapper(nv: View[CyNode]) {
      /**
       * Each getter and setter pair reads and writes the same visual property on the node view.
       */
      def x: Double = nv.getVisualProperty(NODE_X_LOCATION)

      def x_=(value: Double): Unit = nv.setVisualProperty(NODE_X_LOCATION, value)

      def y: Double = nv.getVisualProperty(NODE_Y_LOCATION)

      def y_=(value: Double): Unit = nv.setVisualProperty(NODE_Y_LOCATION, value)

      def width: Double = nv.getVisualProperty(NODE_WIDTH)

      def width_=(value: Double): Unit = nv.setVisualProperty(NODE_WIDTH, value)

      def height: Double = nv.getVisualProperty(NODE_HEIGHT)

      def height_=(value: Double): Unit = nv.setVisualProperty(NODE_HEIGHT, value)
    }

    implicit class CyEdgeViewWrapper(ev: View[CyEdge]) {
      def source: CyNode = ev.getModel.getSource

      def target: CyNode = ev.getModel.getTarget

      def isDirected: Boolean = ev.getModel.isDirected
    }

    implicit class CyEdgeWrapper(edge: CyEdge) {
      /**
       * Returns an Option, unlike the throwing CyRowWrapper.getDouble.
       */
      def getDouble(attribute: String)(implicit network: CyNetwork) = network.getRow(edge).getDoubleOption(attribute)
    }

    implicit class CyRowWrapper(row: CyRow) {
      def getDouble(attribute: String): Double =
        // Only Integer, Long and Double columns are converted. An unset cell or any other column
        // type throws IllegalArgumentException.
        if (row.isSet(attribute)) {
          row.getTable.getColumn(attribute).getType match {
            case t if t == classOf[Integer] => row.get(attribute, classOf[Integer]).toDouble
            case t if t == classOf[java.lang.Long] => row.get(attribute, classOf[java.lang.Long]).toDouble
            case t if t == classOf[java.lang.Double] => row.get(attribute, classOf[java.lang.Double]).toDouble
            case _ => throw new IllegalArgumentException(s"failed to get double value in the attribute: $attribute")
          }
        } else {
          throw new IllegalArgumentException(s"No value in the attribute: $attribute")
        }

      def getFloat(attribute: String): Float =
        if (row.isSet(attribute)) {
          row.getTable.getColumn(attribute).getType match {
            case t if t == classOf[Integer] => row.get(attribute, classOf[Integer]).toFloat
            case t if t == classOf[java.lang.Long] => row.get(attribute, classOf[java.lang.Long]).toFloat
            case t if t == classOf[java.lang.Double] => row.get(attribute, classOf[java.lang.Double]).toFloat
            case _ => throw new IllegalArgumentException(s"failed to get double value in the attribute: $attribute")
          }
        } else {
          throw new IllegalArgumentException(s"No value in the attribute: $attribute")
        }

      /**
       * Try catches any exception raised by the read, not only the two thrown above, and returns
       * None for all of them.
       */
      def getDoubleOption(attribute: String): Option[Double] = Try { getDouble(attribute) } toOption

      def getFloatOption(attribute: String): Option[Float] = Try { getFloat(attribute) } toOption
    }
  }
}
