/*
 * Defines a force model: a node repulsion and an edge attraction, each with a coefficient, plus
 * drag and gravity. Their difference gives the net pair force.
 */
package com.dalvera.graph.layout.force

trait Force {

  def isEdgeRepulsive: Boolean

  def defaultDistance: Float

  /**
   * The distance scales linearly from a fixed floor of 2. For defaultDistance 10 and scale 0.5
   * this gives 2 + 0.5 × 8 = 6, and the ratio is 6 / 10 = 0.6.
   */
  def zeroForceDist(scale: Float) = 2f + scale * (defaultDistance - 2f)

  def zeroForceDistRatio(scale: Float): Float = zeroForceDist(scale) / zeroForceDist(1f)

  def dragCoeff: Float

  def edgeForceCoeff: Float

  def nodeForceCoeff(scale: Float): Float

  def gravityCoeff(gravity: Float): Float

  def noOverlapDragBoost: Float = 12.0f

  def noOverlapRepulsionBoost: Float = 300.0f

  @inline def nodeForceAt(inv_r: Float): Float

  def nodeForceAtAsMacro: String

  @inline def edgeForceAt(r: Float, r_in: Float, weight: Float, scale: Float): Float

  def edgeForceAtAsMacro: String

  /**
   * Fourth root of r, so growth is strongly damped: r = 16 gives 2.
   */
  def gravityForceAt(r: Float): Float = math.sqrt(math.sqrt(r)).toFloat

  final def repulsiveForce(r: Float, r_in: Float, scale: Float) = {
    // Guards the 1 / r passed to nodeForceAt on the next line.
    require(r > 0f)
    nodeForceCoeff(scale) * nodeForceAt(1f / r) -
      edgeForceCoeff * edgeForceAt(r, r_in, weight = 1f, scale = scale)
  }

  require(dragCoeff < 0f, s"dragCoeff should be negative: $dragCoeff")
  require(defaultDistance > 2f, s"zeroForceDistance should be greater than 2.0f: $defaultDistance")

  def name: String

  override def toString = s"$name(defaultDistance at $defaultDistance, drag: $dragCoeff)"
}
