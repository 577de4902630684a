/*
 * Adds geometry helpers to any GraphAdapter through an implicit class. The helpers are the mean
 * node radius, the centroid of node positions, the bounding box of node centres, and a random
 * scatter of positions around a point. The scatter uses the mean radius to size its square.
 */
package com.dalvera.graph.adapter

import com.dalvera.graph.util.Rectangle2d

import scala.util.Random

object Implicits {

  final implicit class GraphAdapterUtil[ID, NODE <: NodeAdapter[ID]](g: GraphAdapter[ID, NODE]) {

    /**
     * On an empty graph this divides 0 by 0 and gives NaN.
     */
    def averageNodeSize: Float = g.nodes.map(_.radius).sum / g.nodeCount.toFloat

    def baryCenter: (Float, Float) =
      (g.nodes.map(_.x).sum / g.nodeCount, g.nodes.map(_.y).sum / g.nodeCount)

    def enclosingRectangle: Rectangle2d =
      // The seed rectangle is inverted, so the first node sets every bound. Node radii are
      // ignored. An empty graph returns the seed unchanged.
      g.nodes.foldLeft(Rectangle2d(Float.MaxValue, Float.MaxValue, Float.MinValue, Float.MinValue)) { (rect, node) =>
        Rectangle2d(
          math.min(rect.left, node.x),
          math.min(rect.top, node.y),
          math.max(rect.right, node.x),
          math.max(rect.bottom, node.y)
        )
      }

    def randomizePosition(cx: Float, cy: Float, scale:Float) = {
      val averageRadius = averageNodeSize
      // For example, 16 nodes with mean radius 2 and scale 1 give a width of 4·2·4 = 32, so nodes
      // land within cx±16 and cy±16.
      val width = math.sqrt(g.nodeCount).toFloat * averageRadius * 4f * scale
      g.nodes.foreach { node =>
        node.x = cx + width * (Random.nextFloat() - .5f)
        node.y = cy + width * (Random.nextFloat() - .5f)
      }
    }

  }

}
