/*
 * Immutable 2D float vector with component-wise add and subtract, and a companion of helpers for
 * scaling, norms, normalization, distances, dot product and random vectors. Many helpers take raw
 * x/y floats as well as Vector2d values.
 */
package com.dalvera.graph.util

import scala.util.Random

case class Vector2d(x: Float, y: Float) {  
  override def toString(): String = s"($x, $y)"

  def add(v: Vector2d): Vector2d = Vector2d(x + v.x, y + v.y)
  def add(dx: Float, dy: Float): Vector2d = Vector2d(x + dx, y + dy)
  def sub(v: Vector2d): Vector2d = Vector2d(x - v.x, y - v.y)
  def sub(dx: Float, dy: Float): Vector2d = Vector2d(x - dx, y - dy)
}
object Vector2d {
  val zero = Vector2d(0, 0)
  /**
   * Pairs consecutive values, so 1,2,3,4 give (1,2) and (3,4); an odd count leaves a one-element
   * last group where xy(1) throws.
   */
  def seqFrom(xs: Seq[Float]): Seq[Vector2d] = xs.sliding(2, 2).map(xy => apply(xy(0), xy(1))).toSeq
  def apply(vec: (Float, Float)): Vector2d = new Vector2d(vec._1, vec._2)
  @inline def negate(t: Vector2d): Vector2d = Vector2d(-t.x, -t.y)
  @inline def times(x: Float, y: Float)(k: Float): Vector2d = Vector2d(x * k, y * k)
  @inline def times(t: Vector2d, k: Float): Vector2d = Vector2d(t.x * k, t.y * k)  
  @inline def div(x: Float, y: Float)(k: Float): (Float, Float) = (x / k, y / k)
  @inline def div(t: Vector2d, k: Float): Vector2d = Vector2d(t.x / k, t.y / k)  
  @inline def random(): Vector2d = Vector2d(Random.nextFloat(), Random.nextFloat())
  @inline def random(max: Float): Vector2d = Vector2d(max * Random.nextFloat(), max * Random.nextFloat())
  /**
   * Components come from [0,1), so the direction lies in the first quadrant before being scaled to
   * norm.
   */
  @inline def randomWithNorm(norm: Float): Vector2d = {
    val v = Vector2d.random
    Vector2d.normalize(v.x, v.y, norm)
  }
  @inline def norm(x: Float, y: Float): Float = math.sqrt(x * x + y * y).toFloat
  @inline def norm(t: Vector2d): Float = norm(t.x, t.y)
  
  @inline def normalize(x: Float, y: Float): Vector2d = {
    val r = norm(x, y)
    Vector2d(x / r, y / r)
  }
  
  @inline def normalize(t: Vector2d): Vector2d = {
    val r = norm(t)
    Vector2d(t.x / r, t.y / r)
  }
  
  /**
   * Scales by the target over the current length: (3,4) with norm 10 gives k=2 and (6,8); a zero
   * vector gives NaN components.
   */
  @inline def normalize(x: Float, y: Float, norm: Float): Vector2d = {
    val k = norm / Vector2d.norm(x, y)
    Vector2d(x * k, y * k)
  }
  
  @inline def distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = norm(x1 - x2, y1 - y2)
  @inline def distance(a: Vector2d, b: Vector2d): Float = distance(a.x, a.y, b.x, b.y)
  /**
   * softenSq is added under the root, so coincident points give sqrt(softenSq), e.g. 0.1 for 0.01,
   * rather than zero.
   */
  @inline def distanceSoften(x1: Float, y1: Float, x2: Float, y2: Float, softenSq: Float): Float = {
    val (dx, dy) = (x1 - x2, y1 - y2)
    math.sqrt(dx * dx + dy * dy + softenSq).toFloat
  }
  
  @inline def distanceSoften(a: Vector2d, b: Vector2d, softenSq: Float): Float = distanceSoften(a.x, a.y, b.x, b.y, softenSq)
  
  @inline def dot(a: Vector2d, b: Vector2d): Float = a.x * b.x + a.y * b.y
}
