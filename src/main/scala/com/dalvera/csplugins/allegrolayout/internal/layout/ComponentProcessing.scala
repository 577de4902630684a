package com.dalvera.csplugins.allegrolayout.internal.layout

import java.util.{List => JavaList}

import com.dalvera.graph.layout.force.MultiPartLayoutOption

import scala.collection.JavaConversions._

/**
  * Component processing options for disconnected graphs
  */
sealed trait ComponentProcessing {
  /**
   * True when each disconnected component is laid out on its own rather than together with the
   * others.
   */
  def isMultiPart: Boolean
}

/**
 * The order of list is the order asJavaList returns, so reordering it reorders the options.
 */
object ComponentProcessing {

  /** List of processing options */
  val list: IndexedSeq[ComponentProcessing] = IndexedSeq(ComponentProcessing.SinglePartOption, ComponentProcessing.MultiPartOption)

  /** Component processing options java list */
  def asJavaList: JavaList[ComponentProcessing] = list

  /** Processes all graph components as a whole */
  object SinglePartOption extends ComponentProcessing {
    override val isMultiPart = false

    /**
     * This text is what the option prints as; it is not used for matching in this file.
     */
    override def toString() = "As a whole"
  }

  /** Processes graph components independently */
  object MultiPartOption extends ComponentProcessing {
    override val isMultiPart = true

    override def toString() = "Independently"
  }

}

/**
  * Component ordering options for disconnected graphs
  */
sealed trait ComponentOrdering {

  /** The AllegroLayout library-compatible settings object */
  def multiPartLayoutOption: MultiPartLayoutOption
}

object ComponentOrdering {

  /** List of ordering options */
  val list: IndexedSeq[ComponentOrdering] = IndexedSeq(ComponentOrdering.Non, ComponentOrdering.Downwards)

  /** Component ordering options java list */
  def asJavaList: JavaList[ComponentOrdering] = list

  /** Do not order components */
  object Non extends ComponentOrdering {
    /**
     * None passes no ordering choice to the library.
     */
    override def multiPartLayoutOption = MultiPartLayoutOption(None)

    override def toString() = "No"
  }

  /** Order components downwards */
  object Downwards extends ComponentOrdering {
    /**
     * Some(true) asks the library for downward ordering of components.
     */
    override def multiPartLayoutOption = MultiPartLayoutOption(Some(true))

    override def toString() = "Downwards"
  }

}
