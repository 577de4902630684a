package com.dalvera.graph.layout.force

import com.dalvera.graph.adapter.DefaultGraphAdapter
import com.dalvera.graph.layout.force.WeightNormalizer._
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class WeightNormalizerTest {

  /** The normaliser built over a chain of edges with the given weights. */
  private def build(n: WeightNormalizer, in: (Float, Float), out: (Float, Float), weights: Float*): Float => Float = {
    val nodes = (0 to weights.size).map(i => (i, (0f, 0f), 1f))
    n.build(DefaultGraphAdapter(nodes, weights.zipWithIndex.map { case (w, i) => (i, i + 1, w) }, _selfLoop = false), in, out)
  }

  private def assertMaps(f: Float => Float, pairs: (Float, Float)*): Unit =
    for ((x, y) <- pairs) assertEquals(s"f($x)", y, f(x), 1e-5f)

  private val all = (0f, 1e8f)
  private val out = (0.1f, 1f)

  @Test def mapsWeightsOntoTheOutRange(): Unit = {
    // every normaliser puts the extremes on the bounds, the inverse ones the other way round
    for (n <- WeightNormalizer.list) {
      val f = build(n, all, out, 1f, 4f, 9f)
      if (n.toString.startsWith("Inverse")) assertMaps(f, 9f -> 0.1f, 1f -> 1f) else assertMaps(f, 1f -> 0.1f, 9f -> 1f)
      assertTrue(n.toString, f(4f) > 0.1f && f(4f) < 1f)
    }
    assertMaps(build(linear, all, out, 1f, 2f, 5f), 2f -> 0.325f)
    // equal extremes: everything on the midpoint
    assertMaps(build(square, all, out, 3f, 3f), 3f -> 0.55f, 8f -> 0.55f)
    // weights outside the cut-offs count as the cut-offs
    assertMaps(build(linear, (2f, 4f), out, 1f, 3f, 5f), 0f -> 0.1f, 2f -> 0.1f, 3f -> 0.55f, 4f -> 1f, 100f -> 1f)
  }

  @Test def transformsStayFiniteOnNonPositiveWeights(): Unit = {
    val in = (-10f, 1e8f)
    // log10 of 0 or less is floored at -100: 0.1 + 0.9 * (1 + 100) / (2 + 100) for 10
    assertMaps(build(log, in, out, -5f, 0f, 10f, 100f), -5f -> 0.1f, 0f -> 0.1f, 10f -> (0.1f + 0.9f * 101f / 102f), 100f -> 1f)
    assertMaps(build(invLog, in, out, 0f, 1f, 100f), 0f -> 1f, 1f -> (0.1f + 0.9f * 2f / 102f), 100f -> 0.1f)
    assertMaps(build(squareRoot, in, out, -4f, 0f, 9f), -4f -> 0.1f, 0f -> 0.1f, 9f -> 1f)
    assertMaps(build(invSquareRoot, in, out, -4f, 9f), -4f -> 1f, 0f -> 1f, 9f -> 0.1f)
  }

  @Test def rejectsInvalidRanges(): Unit = {
    for ((in, o) <- Seq(((5f, 1f), out), (all, (-0.1f, 1f)), (all, (1f, 0.5f))))
      assertTrue(s"$in $o", Try(build(linear, in, o, 1f, 2f)).failed.toOption.exists(_.isInstanceOf[IllegalArgumentException]))
  }
}
