/*
 * Stores a sequence of 2D float points as two parallel arrays, one for x and one for y, and
 * presents them as an indexed sequence of (x, y) pairs. Float2Seq is the read side; Float2Array is
 * its only named subclass and changes its arrays in place. The companion objects build sequences
 * from pairs, arrays or a by-name generator, and place random points using Float2Math. scaled
 * returns a new anonymous sequence with mapped copies of the arrays and leaves the source
 * unchanged.
 */
package com.dalvera.graph.layout

import java.util

import scala.compat.Platform
import scala.collection.mutable

object Float2Seq {

  /**
   * Copies each pair into a fresh Float2Array in argument order.
   */
  def apply(xs: (Float, Float)*): Float2Seq = {
    val seq = new Float2Array(xs.length)
    var i = 0
    for (x <- xs) {
      seq(i) = x
      i += 1
    }
    seq
  }

  def apply(xs: IndexedSeq[(Float, Float)]): Float2Seq = Float2Array(xs)

  /**
   * elem is by-name and is evaluated again for each index, so a random generator gives each point
   * its own value.
   */
  def fill(n: Int)(elem: => (Float, Float)): Float2Seq = {
    val res = new Float2Array(n)
    res.fill(n)(elem)
    res
  }

  /**
   * Centres the points on (cx, cy). If Float2Math.random() gave x = 0.25, then width 10 and cx 5
   * give 5 + 10 * (0.25 - 0.5) = 2.5.
   */
  def randomPos(cx: Float, cy: Float, width: Float, size: Int): Float2Seq =
    Float2Array.fill(size) {
      val (x, y) = Float2Math.random()
      (cx + width * (x - 0.5f),  cy + width * (y - 0.5f))
    }

  /**
   * Maps each random pair into the box spanned by the corners. For example, left 0, right 100 and
   * x 0.5 give 50.
   */
  def randomPos(left: Float, top: Float, right: Float, bottom: Float, size: Int): Float2Seq = {
    val width = right - left
    val height = bottom - top
    Float2Array.fill(size) {
      val (x, y) = Float2Math.random()
      (left + width * x,  top + height * y)
    }
  }

  def randomMax(max: Float, size: Int): Float2Seq =
    Float2Array.fill(size) { Float2Math.random(max) }

  /**
   * The second point is the first plus the offset returned by Float2Math.randomWithNorm(d).
   */
  def randomTwoWithDistance(d: Float): Float2Seq = {
    val (x0, y0) = Float2Math.random(d)
    val (x1, y1) = Float2Math.randomWithNorm(d)
    Float2Seq(Vector((x0, y0), (x0 + x1, y0 + y1)))
  }
}

sealed trait Float2Seq extends IndexedSeq[(Float, Float)] with Serializable {

  protected[layout] val x: Array[Float]
  protected[layout] val y: Array[Float]

  @inline final def apply(i: Int) = (x(i), y(i))

  @inline final def tuple(i: Int, j: Int): (Float, Float, Float, Float) = (x(i), y(i), x(j), y(j))

  /**
   * reduce throws on an empty sequence, so sum needs at least one point.
   */
  @inline final def sum: (Float, Float) = (x.reduce(_ + _), y.reduce(_ + _))

  @inline final def foreachIndex(op: Int ⇒ Unit): Unit = {
    var i = 0
    while (i < length) {
      op(i)
      i += 1
    }
  }

  final def xs: IndexedSeq[Float] = x
  final def ys: IndexedSeq[Float] = y

  /**
   * length is copied from the source because the anonymous subclass has no constructor parameter.
   */
  final def scaled(xScale: Float, yScale: Float): Float2Seq = new Float2Seq {
    val x = Float2Seq.this.x.map(_ * xScale)
    val y = Float2Seq.this.y.map(_ * yScale)
    override val length = Float2Seq.this.length
  }

  final def scaled(scale: Float): Float2Seq = new Float2Seq {
    val x = Float2Seq.this.x.map(_ * scale)
    val y = Float2Seq.this.y.map(_ * scale)
    override val length = Float2Seq.this.length
  }
}

/**
 * length is fixed at construction, and both arrays are allocated to exactly that size.
 */
final class Float2Array(override val length: Int) extends Float2Seq with mutable.IndexedSeq[(Float, Float)] {

  override protected[layout] val x: Array[Float] = new Array(length)
  override protected[layout] val y: Array[Float] = new Array(length)

  /**
   * Writes only indices 0 until n. An n larger than length throws an index exception partway
   * through the loop.
   */
  @inline def fill(n: Int)(elem: => (Float, Float)): Unit = {
    var i = 0
    while (i < n) {
      this(i) = elem
      i += 1
    }
  }

  @inline def fillZero(): Unit = {
    java.util.Arrays.fill(x, 0)
    java.util.Arrays.fill(y, 0)
  }

  @inline def update(i: Int, elem: (Float, Float)): Unit = { x(i) = elem._1; y(i) = elem._2 }

  @inline def update(i: Int, xi: Float, yi: Float): Unit = { x(i) = xi; y(i) = yi }

  /**
   * add and sub change a point in place by the given offsets, without building a tuple.
   */
  @inline def add(i: Int, xi: Float, yi: Float): Unit = { x(i) = x(i) + xi; y(i) = y(i) + yi }

  @inline def sub(i: Int, xi: Float, yi: Float): Unit = { x(i) = x(i) - xi; y(i) = y(i) - yi }

  def updateForeach(op: Int ⇒ (Float, Float)): Unit = {
    var i = 0
    while (i < length) {
      this(i) = op(i)
      i += 1
    }
  }

  /**
   * Passes each point's current coordinates to op and replaces them with its result.
   */
  def updateForeach(op: (Float, Float) ⇒ (Float, Float)): Unit = {
    var i = 0
    while (i < length) {
      val (xi, yi) = op(x(i), y(i))
      x(i) = xi; y(i) = yi
      i += 1
    }
  }

  def copyTo(fs: Float2Array, srcPos: Int, destPos: Int, length: Int): Unit = {
    System.arraycopy(x, srcPos, fs.x, destPos, length)
    System.arraycopy(y, srcPos, fs.y, destPos, length)
  }

  /**
   * Copies this array's full size, so fs must be at least as long as this array.
   */
  @inline def copyTo(fs: Float2Array): Unit = copyTo(fs, 0, 0, size)

  def copyFrom(fs: Float2Array, srcPos: Int, destPos: Int, length: Int): Unit = {
    Platform.arraycopy(fs.x, srcPos, x, destPos, length)
    Platform.arraycopy(fs.y, srcPos, y, destPos, length)
  }

  @inline def copyFrom(fs: Float2Array): Unit = copyFrom(fs, 0, 0, size)

  /**
   * Both arrays must match this length exactly, or require throws before anything is copied.
   */
  @inline def copyFrom(x: Array[Float], y: Array[Float]): Unit = {
    require(x.length == length && y.length == length)
    Platform.arraycopy(x, 0, this.x, 0, length)
    Platform.arraycopy(y, 0, this.y, 0, length)
  }

  /**
   * Returns the same mutable instance, so later updates are visible through it.
   */
  def readOnly: Float2Seq = this

}

object Float2Array {

  /**
   * Copies the inputs, so later changes to xs or ys do not affect the result.
   */
  def apply(xs: Array[Float], ys: Array[Float]): Float2Array = {
    require(xs.length == ys.length)
    val length = xs.length
    val arr = new Float2Array(length)
    Platform.arraycopy(xs, 0, arr.x, 0, length)
    Platform.arraycopy(ys, 0, arr.y, 0, length)
    arr
  }

  def apply(xs: (Float, Float)*): Float2Array = {
    val arr = new Float2Array(xs.length)
    var i = 0
    for (x <- xs) {
      arr(i) = x
      i += 1
    }
    arr
  }

  def apply(xs: IndexedSeq[(Float, Float)]): Float2Array = {
    val seq = new Float2Array(xs.length)
    var i = 0
    while(i < xs.length) {
      seq(i) = xs(i)
      i += 1
    }
    seq
  }

  def fill(n: Int)(elem: => (Float, Float)): Float2Array = {
    val res = new Float2Array(n)
    res.fill(n)(elem)
    res
  }
}
