/*
 * Defines the options a force layout reads and the `ForceLayout` trait, a releasable engine whose
 * settings are mutable vars. Graph loading, syncing, arbitrary jobs and layout runs are all
 * requested through methods that return a `Future`, so callers chain work onto the engine rather
 * than blocking.
 */
package com.dalvera.graph.layout.force

import com.dalvera.lwjgl.opencl.AutoRelease

import scala.collection.JavaConversions._
import scala.concurrent.Future

/**
 * `width` and `spacing` both default to 1, and `isDownwardOrderOption` has no default, so callers
 * must pass it, even as `None`.
 */
final case class MultiPartLayoutOption (
    isDownwardOrderOption: Option [Boolean],
    width: Float = 1, spacing: Float = 1
)

case class Gravity (
    coeff: Float, gravityType: Gravity.Type
)

object Gravity {
  sealed trait Type
  object Circular extends Type { override def toString = "Circular" }
  object Rectangle extends Type { override def toString = "Rectangle" }

  /**
   * A zero coefficient with `Circular` type, used as the neutral gravity value.
   */
  val zero = Gravity (coeff = 0, gravityType = Circular)

  val typeList = Circular :: Rectangle :: Nil
  /**
   * Returns the Scala `List` where a `java.util.List` is declared, which compiles only through the
   * implicit conversion imported from `JavaConversions`.
   */
  def typeAsJavaList: java.util.List [Gravity.Type] = typeList
}

trait ForceLayout [ID, NODE <: ForceLayoutNode [ID]] extends AutoRelease [ForceLayout [ID, NODE]] {
  var layoutModel: LayoutModel
  var scale: Float
  var gravity: Gravity
  var noOverlap: Boolean
  var device: Device
  var multiPartOption: Option [MultiPartLayoutOption]
  var centerUpdated: Boolean

  def iteration: Int
  def cancelled: Boolean
  def cancel (): Unit

  def enqueueSetGraph (adapter: ForceLayoutAdapter [ID, NODE], edgeWeighter: Float => Float): Future [Unit]
  def enqueueSyncGraph (adapter: ForceLayoutAdapter [ID, NODE], edgeWeighter: Float => Float): Future [Unit]
  def syncGraph (adapter: ForceLayoutAdapter [ID, NODE], edgeWeighter: Float => Float): Unit
  def sync (): Unit
  def enqueueJob [A] (body: => A): Future [A]

  def enqueueContinuousLayout (serialConvergedForIdle: Int): Future [Unit]
  def enqueueConditionedLayout (maxIteration: Int, maxSerialConverged: Option [Int], waitUntilStart: Boolean=false): Future [Unit]
}
