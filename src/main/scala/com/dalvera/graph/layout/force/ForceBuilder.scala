/*
 * Defines eight singleton force models for a force-directed graph layout, one with and one without
 * edge repulsion for each of four families, plus selector methods and a list of all of them. Each
 * model implements `Force`: node repulsion is a power of the inverse distance, edge pull comes
 * from `edgeForceAt`, and each formula is also given as a C-style string expression. Node
 * coefficients are derived from the unshown `zeroForceDist(scale)` and the model's
 * `edgeForceCoeff`. Callers pick a model through `springElectric`, `poly15Log`, `poly20Log` or
 * `fruchtermanReingold`, or iterate `list`.
 */
package com.dalvera.graph.layout.force

protected object ForceBuilder {

  /**
   * Exactly the square of `tinyValue`: 1.25E-3 squared is 1.5625E-6.
   */
  @inline val tinyValueSq = 1.5625E-6f
  @inline val tinyValue = 1.25E-3f
  @inline val noOverlapMinDistanceCoeff = 1.05f

  trait GenSpringElectric extends Force {

    protected val springRatio = 0.7f
    /**
     * Evaluated once, when the trait initialises: 0.7 * (6.5 - 2) = 3.15. `springRatio` is an
     * earlier val in the same trait, so it is set first. A subclass that overrides it with a val
     * would still read 0 here.
     */
    private val defaultSpringLength = springRatio * (defaultDistance - 2)

    /**
     * Scales linearly, so springLength(2) = 6.3.
     */
    @inline def springLength(scale: Float) = scale * defaultSpringLength

    override def defaultDistance: Float = 6.5f
    /**
     * The node coefficient is edgeForceCoeff * d²(d - 2 - springLength(scale)), with d the
     * zero-force distance, so it depends on both the spring length and the coefficient of the
     * concrete object.
     */
    override def nodeForceCoeff(scale: Float): Float = {
      val zeroDist = zeroForceDist(scale)
      edgeForceCoeff * (zeroDist * zeroDist * (zeroDist - 2 - this.springLength(scale)))
    }
    /**
     * Cubic falloff, so doubling the distance cuts repulsion eightfold.
     */
    @inline override def nodeForceAt(inv_r: Float): Float = inv_r * inv_r * inv_r
    override def nodeForceAtAsMacro: String = "((inv_r) * (inv_r) * (inv_r))"
    /**
     * Pulls when r_in exceeds the spring length and pushes when it is shorter. With w=1, r_in=5,
     * r=2 and scale=1: (5 - 3.15) / 2 = 0.925.
     */
    @inline override def edgeForceAt(r: Float, r_in: Float, weight: Float, scale: Float): Float = weight * (r_in - springLength(scale)) / r
    override def edgeForceAtAsMacro: String = s"((w) * ((r_in) - (springLength)) / (r))"

  }

  private object SpringElectric extends GenSpringElectric {
    override def name = "Spring-Electric"
    override val isEdgeRepulsive = false
    override def edgeForceCoeff: Float = 0.2f
    override def dragCoeff: Float = -0.05f
    override def gravityCoeff(gravity: Float): Float = gravity * 0.0003f
  }

  private object SpringElectricEdge extends GenSpringElectric {
    override def name = "Spring-Electric Edge"
    override val isEdgeRepulsive = true
    override def edgeForceCoeff: Float = 0.2f
    override def dragCoeff: Float = -0.05f
    override def gravityCoeff(gravity: Float): Float = gravity * 0.0003f
  }

  trait GenPolyLog extends Force {
    /**
     * Square falloff is shared by every PolyLog family.
     */
    @inline override def nodeForceAt(inv_r: Float): Float = inv_r * inv_r
    override def nodeForceAtAsMacro: String = "((inv_r) * (inv_r))"
  }

  private trait GenPoly15Log extends GenPolyLog {
    override def defaultDistance: Float = 2.1f
    override def nodeForceCoeff(scale: Float): Float = {
      val zeroDist = zeroForceDist(scale)
      // For d below 2, `math.sqrt` of the negative value gives NaN, so the zero-force distance
      // must be at least 2 here.
      edgeForceCoeff * (zeroDist * math.sqrt(zeroDist - 2).toFloat)
    }
    override def edgeForceCoeff: Float = 0.6f
    override def dragCoeff: Float = -0.035f
    /**
     * The square root applies only to a positive r_in, while a negative r_in stays linear. With
     * w=1, r_in=4 and r=2 this gives 2 / 2 = 1.
     */
    @inline override def edgeForceAt(r: Float, r_in: Float, weight: Float, scale: Float): Float = weight * (if (r_in > 0) math.sqrt(r_in).toFloat else r_in) / r
    /**
     * Must mirror `edgeForceAt` term for term, including the sign branch.
     */
    override def edgeForceAtAsMacro: String = "((w) * ((r_in) > 0.0f ? sqrt(r_in) : (r_in)) / (r))"
  }

  private object Poly15Log extends GenPoly15Log {
    override val isEdgeRepulsive = false
    override def gravityCoeff(gravity: Float): Float = gravity * 0.0018f
    override def name = "1.5-PolyLog"
  }

  private object Poly15LogEdge extends GenPoly15Log {
    override val isEdgeRepulsive = true
    override def gravityCoeff(gravity: Float): Float = gravity * 0.0018f
    override def name = "1.5-PolyLog Edge"
  }

  private trait GenPoly20Log extends GenPolyLog {
    override def defaultDistance: Float = 3.0f
    override def nodeForceCoeff(scale: Float): Float = {
      val zeroDist = zeroForceDist(scale)
      edgeForceCoeff * zeroDist * (zeroDist - 2)
    }

    override def dragCoeff: Float = -0.04f
    /**
     * The pull is linear in r_in. With w=1, r_in=3 and r=2 it is 1.5.
     */
    @inline override def edgeForceAt(r: Float, r_in: Float, weight: Float, scale: Float): Float = weight * r_in / r
    override def edgeForceAtAsMacro: String = "((w) * (r_in) / (r))"
  }

  private object Poly20Log extends GenPoly20Log {
    override val isEdgeRepulsive = false
    override def edgeForceCoeff: Float = 0.08f
    override def gravityCoeff(gravity: Float): Float = gravity * 0.0015f
    override def name = "2-PolyLog"
  }

  private object Poly20LogEdge extends GenPoly20Log {
    override val isEdgeRepulsive = true
    override def edgeForceCoeff: Float = 0.09f
    override def gravityCoeff(gravity: Float): Float = gravity * 0.0012f
    override def name = "2-PolyLog Edge"
  }

  private trait GenPoly30Log extends GenPolyLog {
    override def defaultDistance: Float = 6.0f
    override def nodeForceCoeff(scale: Float): Float = {
      val zeroDist = zeroForceDist(scale)
      edgeForceCoeff * zeroDist * (zeroDist - 2) * (zeroDist - 2)
    }

    override def edgeForceCoeff: Float = 0.0015f
    /**
     * Squares only a positive r_in, so compression keeps a linear push. With w=1, r_in=3 and r=2
     * this gives 9 / 2 = 4.5.
     */
    @inline override def edgeForceAt(r: Float, r_in: Float, weight: Float, scale: Float): Float = weight * (if (r_in > 0) r_in * r_in else r_in) / r
    override def edgeForceAtAsMacro: String = "((w) * ((r_in) > 0.0f ? (r_in) * (r_in) : (r_in)) / (r))"
  }

  private object Poly30Log extends GenPoly30Log {
    override val isEdgeRepulsive = false
    override def edgeForceCoeff: Float = 0.002f
    override def dragCoeff: Float = -0.07f
    override def gravityCoeff(gravity: Float): Float = gravity * 0.0008f
    override def name = "Fruchterman-Reingold"
  }

  private object Poly30LogEdge extends GenPoly30Log {
    override val isEdgeRepulsive = true
    override def edgeForceCoeff: Float = 0.0015f
    override def dragCoeff: Float = -0.05f
    override def gravityCoeff(gravity: Float): Float = gravity * 0.0006f
    override def name = "Fruchterman-Reingold Edge"
  }

  def springElectric(edgeRepulsion: Boolean): Force = if (edgeRepulsion) SpringElectricEdge else SpringElectric
  def poly15Log(edgeRepulsion: Boolean): Force = if (edgeRepulsion) Poly15LogEdge else Poly15Log
  def poly20Log(edgeRepulsion: Boolean): Force = if (edgeRepulsion) Poly20LogEdge else Poly20Log
  def fruchtermanReingold(edgeRepulsion: Boolean): Force = if (edgeRepulsion) Poly30LogEdge else Poly30Log
  /**
   * Each family appears as its edge-repulsive variant first, then its plain one.
   */
  def list: List[Force] = List(SpringElectricEdge, SpringElectric, Poly15LogEdge, Poly15Log, Poly20LogEdge, Poly20Log, Poly30LogEdge, Poly30Log)
}
