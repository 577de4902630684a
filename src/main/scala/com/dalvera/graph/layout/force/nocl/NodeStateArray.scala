/*
 * Stores each node's position and velocity as two parallel Float2Array buffers of the same length,
 * exposed as a mutable sequence of four-float tuples (position pair, then velocity pair).
 * Constructors and the companion apply fill both buffers; copyTo keeps them together.
 */
package com.dalvera.graph.layout.force.nocl

import com.dalvera.graph.layout.{Float2Array, Float2Seq}

import scala.collection.mutable

final class NodeStateArray(override val length: Int) extends NodeStateSeq with mutable.IndexedSeq[(Float, Float, Float, Float)] {
  def this(posSeq: IndexedSeq[(Float, Float)]) = {
    // Delegating runs the primary constructor first, so pos and vel already hold posSeq.size slots
    // before filling.
    this(posSeq.size)
    pos.updateForeach(posSeq(_))
  }

  def this(posSeq: Float2Seq) = {
    this(posSeq.size)
    pos.updateForeach(posSeq(_))
  }

  def this(posSeq: IndexedSeq[(Float, Float)], velSeq: IndexedSeq[(Float, Float)]) = {
    this(posSeq)
    // Throws IllegalArgumentException when velSeq is shorter than posSeq.
    require(posSeq.size <= velSeq.size)
    vel.updateForeach(velSeq(_))
  }

  def this(xs: (Float, Float, Float, Float)*) = {
    this(xs.length)
    var i = 0
    xs.foreach { x =>
      update(i, x)
      i += 1
    }
  }

  override val pos = new Float2Array(length)
  override val vel = new Float2Array(length)

  override def update(idx: Int, elem: (Float, Float, Float, Float)): Unit = {
    // Tuple (1, 2, 3, 4) stores position (1, 2) and velocity (3, 4) at idx.
    pos(idx) = (elem._1, elem._2)
    vel(idx) = (elem._3, elem._4)
  }

  def copyTo(ns: NodeStateArray): Unit = {
    pos.copyTo(ns.pos)
    vel.copyTo(ns.vel)
  }

  def copyTo(ns: NodeStateArray, srcPos: Int, destPos: Int, length: Int): Unit = {
    pos.copyTo(ns.pos, srcPos, destPos, length)
    vel.copyTo(ns.vel, srcPos, destPos, length)
  }

  /**
   * Returns this same object, so later updates stay visible through the result.
   */
  def readOnly: NodeStateSeq = this
}

object NodeStateArray {
  def apply(xs: (Float, Float, Float, Float)*): NodeStateArray = {
    val seq = new NodeStateArray(xs.length)
    var i = 0
    xs.foreach { x =>
      seq(i) = x
      i += 1
    }
    seq
  }
}
