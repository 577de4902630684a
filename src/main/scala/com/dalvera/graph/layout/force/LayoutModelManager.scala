/*
 * Defines eight fixed layout models, four ForceBuilder force families each built with and without
 * edge repulsion, plus a registry that orders them, names a default and finds them by name. Each
 * model's force is built once, when its object is first initialized.
 */
package com.dalvera.graph.layout.force

import scala.collection.JavaConversions._

object SpringElectricModel extends LayoutModel {
  override val name = "Spring-Electric"
  override val force: Force = ForceBuilder.springElectric(edgeRepulsion = false)
}

object SpringElectricEdgeModel extends LayoutModel {
  override val name = "Edge-Repulsive Spring-Electric"
  override val force: Force = ForceBuilder.springElectric(edgeRepulsion = true)
}

object WeakClusteringModel extends LayoutModel {
  override val name = "Weak Clustering"
  override val force: Force = ForceBuilder.poly20Log(edgeRepulsion = false)
}

object WeakClusteringEdgeModel extends LayoutModel {
  override val name = "Edge-Repulsive Weak Clustering"
  override val force: Force = ForceBuilder.poly20Log(edgeRepulsion = true)
}

object StrongClusteringModel extends LayoutModel {
  override val name = "Strong Clustering"
  override val force: Force = ForceBuilder.poly15Log(edgeRepulsion = false)
}

object StrongClusteringEdgeModel extends LayoutModel {
  override val name = "Edge-Repulsive Strong Clustering"
  override val force: Force = ForceBuilder.poly15Log(edgeRepulsion = true)
}

object FruchtermanReingoldModel extends LayoutModel {
  override val name = "Fruchterman-Reingold"
  override val force: Force = ForceBuilder.fruchtermanReingold(edgeRepulsion = false)
}

object FruchtermanReingoldEdgeModel extends LayoutModel {
  override val name = "Edge-Repulsive Fruchterman-Reingold"
  override val force: Force = ForceBuilder.fruchtermanReingold(edgeRepulsion = true)
}

object LayoutModelManager {

  val default: LayoutModel = SpringElectricModel

  /**
   * Non-edge variants come first, followed by their edge-repulsive twins in the same order; this
   * order fixes the order seen through asJavaList.
   */
  val list = List(
    SpringElectricModel,
    FruchtermanReingoldModel,
    WeakClusteringModel,
    StrongClusteringModel,
    SpringElectricEdgeModel,
    FruchtermanReingoldEdgeModel,
    WeakClusteringEdgeModel,
    StrongClusteringEdgeModel
  )

  /**
   * Matching ignores case and returns an Option, e.g. "strong clustering" gives
   * Some(StrongClusteringModel), while an unknown name gives None.
   */
  def find(name: String) = list.find(_.name equalsIgnoreCase name)

  /**
   * Exposes the same eight models as a java.util.List, computed once at initialization.
   */
  val asJavaList = seqAsJavaList(list)
}
