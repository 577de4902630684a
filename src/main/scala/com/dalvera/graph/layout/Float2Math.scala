/*
 * Two-dimensional vector helpers on Float pairs: scaling, random vectors, lengths, normalization,
 * distances and dot products. Most operations come as both separate-coordinate and tuple overloads
 * with identical arithmetic. Square roots run in Double and are narrowed to Float.
 */
package com.dalvera.graph.layout

import scala.{math => jm}
import scala.util.{Random => RND}

object Float2Math {

  @inline def negate(t: (Float, Float)): (Float, Float) = (-t._1, -t._2)

  @inline def times(x: Float, y: Float)(k: Float): (Float, Float) = (x * k, y * k)

  @inline def times(t: (Float, Float), k: Float): (Float, Float) = (t._1 * k, t._2 * k)

  @inline def div(x: Float, y: Float)(k: Float): (Float, Float) = (x / k, y / k)

  @inline def div(t: (Float, Float), k: Float): (Float, Float) = (t._1 / k, t._2 / k)

  /**
   * Each component is uniform in [0, 1), drawn from the shared global Random.
   */
  @inline def random(): (Float, Float) = (RND.nextFloat(), RND.nextFloat())

  @inline def random(max: Float): (Float, Float) = (max * RND.nextFloat(), max * RND.nextFloat())

  /**
   * Both components are non-negative, so the direction always lies in the first quadrant; e.g.
   * (0.3, 0.4) with norm 2 has length 0.5, so k = 4 and the result is (1.2, 1.6).
   */
  @inline def randomWithNorm(norm: Float): (Float, Float) = {
    val (x, y) = random()
    normalize(x, y, norm)
  }

  @inline def norm(x: Float, y: Float): Float = jm.sqrt(x * x + y * y).toFloat

  @inline def norm(t: (Float, Float)): Float = t match {
    case (x, y) => jm.sqrt(x * x + y * y).toFloat
  }

  /**
   * A zero vector gives 0/0, so both components come back NaN.
   */
  @inline def normalize(x: Float, y: Float): (Float, Float) = {
    val r = jm.sqrt(x * x + y * y).toFloat
    (x / r, y / r)
  }

  @inline def normalize(t: (Float, Float)): (Float, Float) = t match {
    case (x, y) =>
      val r = jm.sqrt(x * x + y * y).toFloat
      (x / r, y / r)
  }

  @inline def normalize(x: Float, y: Float, norm: Float): (Float, Float) = {
    // Scales the vector to length norm; e.g. (3, 4) with norm 10 gives k = 2 and (6, 8).
    val k = norm / jm.sqrt(x * x + y * y).toFloat
    (x * k, y * k)
  }

  @inline def distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = {
    val (dx, dy) = (x1 - x2, y1 - y2)
    jm.sqrt(dx * dx + dy * dy).toFloat
  }

  @inline def distance(t: (Float, Float, Float, Float)): Float = distance(t._1, t._2, t._3, t._4)

  @inline def distance(a: (Float, Float), b: (Float, Float)): Float = distance(a._1, a._2, b._1, b._2)

  /**
   * Adding softenSq under the root keeps the result at least sqrt(softenSq), so coincident points
   * get that value instead of zero.
   */
  @inline def distanceSoften(x1: Float, y1: Float, x2: Float, y2: Float, softenSq: Float): Float = {
    val (dx, dy) = (x1 - x2, y1 - y2)
    jm.sqrt(dx * dx + dy * dy + softenSq).toFloat
  }

  @inline def distanceSoften(t: (Float, Float, Float, Float), softenSq: Float): Float =
    distanceSoften(t._1, t._2, t._3, t._4, softenSq)

  @inline def distanceSoften(a: (Float, Float), b: (Float, Float), softenSq: Float): Float =
    distanceSoften(a._1, a._2, b._1, b._2, softenSq)

  @inline def dot(x1: Float, y1: Float, x2: Float, y2: Float): Float = x1 * x2 + y1 * y2

  @inline def dot(a: (Float, Float), b: (Float, Float)): Float = a._1 * b._1 + a._2 * b._2

}
