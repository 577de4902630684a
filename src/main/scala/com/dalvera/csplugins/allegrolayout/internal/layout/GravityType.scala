/*
 * Wraps the library's optional Gravity.Type as selectable choices. toString shows the type's own
 * name, or "No Gravity" when there is none.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout

import java.util.{List => JavaList}

import com.dalvera.graph.layout.force.Gravity

import scala.collection.JavaConversions._

sealed trait GravityType {
  def typeOption: Option[Gravity.Type]

  override def toString(): String = typeOption match {
    case Some(x) => x.toString
    case None => "No Gravity"
  }
}

object GravityType {

  /** Uses no gravitation */
  object NoGravity extends GravityType {
    override val typeOption = None
  }

  /** Uses circular gravity */
  object Circular extends GravityType {
    override val typeOption = Some(Gravity.Circular)
  }

  /** Uses rectangular gravity */
  object Rectangle extends GravityType {
    override val typeOption = Some(Gravity.Rectangle)
  }

  /**
   * Fixed order shown to users, which the Java list keeps.
   */
  val list = List(NoGravity, Circular, Rectangle)

  def typeAsJavaList: JavaList[GravityType] = list
}
