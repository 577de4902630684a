/*
 * Builds per-graph weight normalizers. build clamps every edge weight of the adapter to the input
 * range, applies the variant's transform, and records the smallest and largest results. It then
 * returns a function that clamps and transforms a weight the same way and rescales it linearly
 * into the output range. The variants differ only in transform, and list fixes their order.
 */
package com.dalvera.graph.layout.force

import com.dalvera.graph.adapter.GraphAdapter

/**
  * A function transforming a weight to a value in a normalized range.
  */
sealed trait WeightNormalizer {
  def build(adapter: GraphAdapter[_, _], inputRange: (Float, Float), outRange: (Float, Float)): Float => Float = {

    import math.{ max, min }

    require(inputRange._1 <= inputRange._2, s"The cut-off weight range is invalid: (${inputRange._1}, ${inputRange._2})")
    require(outRange._1 >= 0.0f && outRange._2 >= 0.0f && outRange._1 <= outRange._2, s"The normalized range is invalid: (${outRange._1}, ${outRange._2})")

    val (minWeightCutoff, maxWeightCutoff, lowerBound, upperBound) = (inputRange._1, inputRange._2, outRange._1, outRange._2)
    def cutOff(x: Float) = min(max(minWeightCutoff, x), maxWeightCutoff)

    val edges = adapter.edges

    var (minWeight, maxWeight) = (Float.MaxValue, Float.MinValue)

    // Walks the edge collections of nodes nodeCount-1 down to 0 in the same pass over every
    // weight.
    var i = adapter.nodeCount - 1
    while (i >= 0) {
      val iter = edges(i).iterator

      while (iter.hasNext) {
        val edgeWeight = iter.next.weight

        val w = transform(cutOff(edgeWeight))
        minWeight = min(minWeight, w)
        maxWeight = max(maxWeight, w)
      }

      i -= 1
    }

    // When all transformed weights are equal (for example a single edge), the scale would divide
    // by zero, so every weight maps to the midpoint instead, e.g. out (0,1) gives 0.5.
    if (minWeight == maxWeight) {
      val average = (lowerBound + upperBound) * 0.5f
      _ => average
    } else {
      // Example: linear, transformed min 2 and max 6, out (0,1): k = 0.25, so weight 4 maps to
      // (4-2)*0.25+0 = 0.5.
      val k = (upperBound - lowerBound) / (maxWeight - minWeight)
      x => (transform(cutOff(x)) - minWeight) * k + lowerBound
    }
  }

  protected def transform: Float => Float
}

object WeightNormalizer {
  object linear extends WeightNormalizer {
    override protected def transform: Float => Float = identity[Float](_)
    override def toString() = "Linear: x => x"
  }

  object invLinear extends WeightNormalizer {
    override protected def transform = -(_: Float)
    override def toString() = "Inverse Linear: x => - x"
  }

  object squareRoot extends WeightNormalizer {
    /**
     * Negative weights map to 0 rather than the NaN that sqrt would give.
     */
    override protected def transform = (x: Float) => if (x >= 0.0f) math.sqrt(x).toFloat else 0.0f
    override def toString() = "Square Root: x => sqrt(x)"
  }

  object invSquareRoot extends WeightNormalizer {
    override protected def transform = (x: Float) => if (x >= 0.0f) -math.sqrt(x).toFloat else 0.0f
    override def toString() = "Inverse Square Root: x => -sqrt(x)"
  }

  object square extends WeightNormalizer {
    override protected def transform = (x: Float) => x * x
    override def toString() = "Square: x => x * x"
  }

  object invSquare extends WeightNormalizer {
    override protected def transform = (x: Float) => -x * x
    override def toString() = "Inverse Square: x => - x * x"
  }

  object log extends WeightNormalizer {
    private val flooring = -100.0f
    /**
     * Zero or negative weights, and logs below -100, become -100, so a -Infinity or NaN from log10
     * cannot reach the min/max scan.
     */
    override protected def transform = (x: Float) => if (x > 0.0f) math.max(math.log10(x), flooring).toFloat else flooring
    override def toString() = "Log: x => Log10(x)"
  }

  object invLog extends WeightNormalizer {
    private val ceiling = 100.0f
    override protected def transform = (x: Float) => if (x > 0.0f) math.min(-math.log10(x), ceiling).toFloat else ceiling
    override def toString() = "Inverse Log: x => -Log10(x)"
  }

  import scala.collection.JavaConversions._

  val list: List[WeightNormalizer] = List(log, squareRoot, linear, square, invLog, invSquareRoot, invLinear, invSquare)

  /**
   * The Scala list becomes a java.util.List through the JavaConversions implicit imported above.
   */
  def asJavaList: java.util.List[WeightNormalizer] = list
}
