/*
 * Splits the graph into connected parts and lays them out. calculatePartIdPartSize gives each node
 * a part id ranked by part size, with part 0 the largest, and returns those ids with the node
 * count of each part. The other methods take exactly that pair and index arrays by part id, so
 * every id must be below partSizes.length. calculatePartCenters and calculatePartRectCenterSeq
 * reduce node positions to a mean centre and a radius-padded bounding box per part.
 * calculateArrangedPartCenters uses these to place part 0 at a given point and the other parts in
 * wrapped rows beside it, returning the old and the new centres.
 */
package com.dalvera.graph.adapter

import com.dalvera.graph.util.{Vector2d, Rectangle2d}

import scala.collection.parallel.immutable.ParRange
import scala.math.{max, min, sqrt}

trait MultiPartGraphAdapterSupport[ID, NODE <: NodeAdapter[ID]] extends GraphAdapter[ID, NODE] {
  import  collection.mutable.{ArraySeq, Map => MMap}

  def averageNodeRadius: Float

  def calculatePartIdPartSize() = {
    if (nodeCount <= 0) {
      IndexedSeq.empty[Int] -> IndexedSeq.empty[Int]

    } else {
      // propagates the smallest label along the edges until no label changes
      def updateLabels(in: Array[Int], out: Array[Int], indices: ParRange): Unit = {
        var updated = true
        var inArr = in
        var outArr = out
        // Each pass reads one buffer and writes the other, then the two are swapped. The last pass
        // changes nothing, so it copies every label unchanged and leaves both buffers equal;
        // labelsOut therefore holds the final labels whichever buffer was written last.
        while(updated) {
          updated = false
          indices.foreach { i =>
            val label = inArr(i)
            // Example, path 0-1-2 with edges listed both ways: labels [0,1,2] become [0,0,1], then
            // [0,0,0], and a third pass ends the loop.
            val minLabel = edges(i).foldLeft(label)((min, e) => math.min(min, inArr(e.neighbor)))
            outArr(i) = minLabel
            if (minLabel < label) {
              updated = true
            }
          }
          if (updated) {
            val is = inArr
            inArr = outArr
            outArr = is
          }
        }
      }
      // Renumbers labels in place by rank of part size and returns the sizes in rank order. For
      // example, labels [0,0,2,0,2,5] become [0,0,1,0,1,2] and the result is [3,2,1].
      def updateLabelsByNodeCount(labels: Array[Int]) = {
        val labelToCountMap = MMap.empty[Int, Int]
        var i = nodeCount - 1
        while(i >= 0) {
          val label = labels(i)
          val count = labelToCountMap.getOrElse(label, 0)
          labelToCountMap(label) = count + 1
          i -= 1
        }
        // Ties in count fall in the map's iteration order, so equal-sized parts get no fixed
        // ranking.
        val (labelSorted, labelCounts) = labelToCountMap.toIndexedSeq.sortWith((x, y) => x._2 > y._2).unzip
        val labelToSortedIndexMap = labelSorted.zipWithIndex.toMap
        i = nodeCount - 1
        while(i >= 0) {
          labels(i) = labelToSortedIndexMap(labels(i))
          i -= 1
        }
        labelCounts
      }
      val indices = (0 until nodeCount).par
      val labelsIn = (0 until nodeCount).toArray
      val labelsOut = (0 until nodeCount).toArray
      updateLabels(labelsIn, labelsOut, indices)
      val labelCount = updateLabelsByNodeCount(labelsOut)
      labelsOut.toIndexedSeq -> labelCount
    }
  }

  def calculatePartCenters(partIds: IndexedSeq[Int], partSizes: IndexedSeq[Int]) = {
    require(partIds.length == nodeCount)
    if (partIds.length == 0) {
      IndexedSeq.empty[Vector2d]

    } else {
      // Sums x and y per part id; dividing by partSizes below turns the sums into mean positions.
      val xs, ys = new Array[Float](partSizes.length)
      var i = nodeCount - 1
      while (i >= 0) {
        val node = nodes(i)
        val id = partIds(i)
        xs(id) += node.x
        ys(id) += node.y
        i -= 1
      }
      i = 0
      // The counter i is advanced inside the fill block, so the part ids run 0, 1, 2 in order.
      IndexedSeq.fill(xs.length) {
        val size = partSizes(i)
        val x = xs(i) / size
        val y = ys(i) / size
        i += 1
        Vector2d(x, y)
      }
    }
  }

  def calculatePartRectCenterSeq(partIds: IndexedSeq[Int], partSizes: IndexedSeq[Int]) = {
    require(partIds.length == nodeCount)
    val partCount = partSizes.length
    if (partCount <= 0) {
      IndexedSeq.empty[Rectangle2d] -> IndexedSeq.empty[Vector2d]

    } else {
      //  (minX, minY, maxX, maxY, sumX, sumY)
      val rs = Array.fill(partCount)(Array(Float.MaxValue, Float.MaxValue, Float.MinValue, Float.MinValue, 0f, 0f))
      var i = nodeCount - 1
      while(i >= 0) {
        val node = nodes(i)
        val x = node.x
        val y = node.y
        val r = node.radius
        val rect = rs(partIds(i))
        // Each box is padded by the node radius, so it covers whole node discs rather than only
        // their centres.
        rect(0) = min(x - r, rect(0)) // minX
        rect(1) = min(y - r, rect(1)) // minY
        rect(2) = max(x + r, rect(2)) // maxX
        rect(3) = max(y + r, rect(3)) // maxY
        rect(4) += x // sumX
        rect(5) += y // sumY
        i -= 1
      }
      val rects = new ArraySeq[Rectangle2d](partCount)
      val centers = new ArraySeq[Vector2d](partCount)
      i = partCount - 1
      while(i >= 0) {
        val r = rs(i)
        val size = partSizes(i)
        rects(i) = Rectangle2d(r(0), r(1), r(2), r(3))
        centers(i) = Vector2d(r(4) / size, r(5) / size)
        i -= 1
      }
      rects -> centers
    }
  }

  def calculateArrangedPartCenters(part0Center: Vector2d,
                                   partIds: IndexedSeq[Int],
                                   partSizes: IndexedSeq[Int],
                                   maxWidth: Float,
                                   partSpacing: Float,
                                   descendingOrder: Boolean) = {
    val partCount = partSizes.length
    if (partCount <= 0) {
      IndexedSeq.empty[Vector2d] -> IndexedSeq.empty[Vector2d]
    } else {
      // Two-node parts are turned upright. The pinned node (fixed or selected) stays put and the
      // other node moves to its x at the same distance above or below it. If neither node is
      // pinned, n0 moves; if both are pinned, nothing moves. This changes node positions.
      nodes
        .filter(n => partSizes(partIds(n.index)) == 2)
        .groupBy(n => partIds(n.index))
        .foreach { case (_, IndexedSeq(n0, n1)) =>
          if (!((n0.fixed || n0.selected) && (n1.fixed || n1.selected))) {
            val dx = n0.x - n1.x
            val dy = n0.y - n1.y
            val dist = sqrt(dx * dx + dy * dy).toFloat
            if (n0.fixed || n0.selected) {
              n1.x = n0.x
              n1.y = n0.y + (if (n1.y < n0.y) -dist else dist)
            } else {
              n0.x = n1.x
              n0.y = n1.y + (if (n0.y < n1.y) -dist else dist)
            }
          }
        }
      // Taken after the pairs are straightened, so the boxes and centres match the new positions.
      val (partRectangles, partCenters) = calculatePartRectCenterSeq(partIds, partSizes)
      val r0 = partRectangles(0).moved(part0Center.x - partCenters(0).x, part0Center.y - partCenters(0).y)
      // Sets the right edge of each row: maxWidth from part 0's left edge, or part 0's right edge
      // if that is wider.
      val max_dimensions = max(r0.left + maxWidth, r0.right)
      var (next_x_start, next_y_start) = if (r0.right < max_dimensions) {
        r0.right + partSpacing -> (if (descendingOrder) r0.top else r0.bottom)
      } else {
        r0.left -> (if (descendingOrder) r0.bottom + partSpacing else r0.top - partSpacing)
      }
      val arrangedCenters = new ArraySeq[Vector2d](partCount)
      arrangedCenters(0) = part0Center
      // Descending rows grow toward larger y and align part tops; otherwise rows grow toward
      // smaller y and align part bottoms.
      if (descendingOrder) {
        var current_max_y = r0.bottom
        var i = 1
        while(i < partCount) {
          val rect = partRectangles(i)
          val dx = next_x_start - rect.left
          val dy = next_y_start - rect.top
          val rectMoved = rect.moved(dx, dy)
          current_max_y = max(rectMoved.bottom, current_max_y)
          // The check runs after the part is placed, so only the next part wraps. Example: r0
          // spans 0..10, maxWidth 25 and spacing 2, so the next part starts at 12. An 8-wide part
          // ends at 20, and 22 ≤ 25 keeps the row. A 5-wide part then spans 22..27, and 29 > 25
          // makes the next part start at x 0.
          if (rectMoved.right + partSpacing > max_dimensions) {
            next_x_start = r0.left
            next_y_start = current_max_y + partSpacing
          } else {
            next_x_start = rectMoved.right + partSpacing
          }
          val c = partCenters(i)
          arrangedCenters(i) = Vector2d(c.x + dx, c.y + dy)
          i += 1
        }
      } else {
        var current_min_y = r0.top
        var i = 1
        while(i < partCount) {
          val rect = partRectangles(i)
          val dx = next_x_start - rect.left
          val dy = next_y_start - rect.bottom
          val rectMoved = rect.moved(dx, dy)
          current_min_y = min(rectMoved.top, current_min_y)
          if (rectMoved.right + partSpacing > max_dimensions) {
            next_x_start = r0.left
            next_y_start = current_min_y - partSpacing
          } else {
            next_x_start = rectMoved.right + partSpacing
          }
          val c = partCenters(i)
          arrangedCenters(i) = Vector2d(c.x + dx, c.y + dy)
          i += 1
        }
      }
      // Returns the current centres with the target centres, matched by part id.
      partCenters -> arrangedCenters
    }
  }
}
