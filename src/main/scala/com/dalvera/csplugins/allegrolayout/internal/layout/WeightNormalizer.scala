/*
 * Rescales float weights into the range 0.2 to 1.8. Each weight is clamped to the cutoffs, then
 * passed through the chosen transform (log10, negated log10, negation, or none), then mapped
 * linearly using the min and max of the transformed `values`. The companion's factories pick the
 * transform, and the trait computes the bounds lazily on first use. `values` must be non-empty,
 * since `min` and `max` throw on an empty sequence.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout

object WeightNormalizer {
  def log(minWeightCutoff: Float, maxWeightCutoff: Float, values: Seq[Float]): WeightNormalizer =
    new LogImpl(minWeightCutoff, maxWeightCutoff, values)

  def inverseLog(minWeightCutoff: Float, maxWeightCutoff: Float, values: Seq[Float]): WeightNormalizer =
    new InvLogImpl(minWeightCutoff, maxWeightCutoff, values)

  def linear(minWeightCutoff: Float, maxWeightCutoff: Float, values: Seq[Float]): WeightNormalizer =
    new LinearImpl(minWeightCutoff, maxWeightCutoff, values)

  def inverseLinear(minWeightCutoff: Float, maxWeightCutoff: Float, values: Seq[Float]): WeightNormalizer =
    new InvLinearImpl(minWeightCutoff, maxWeightCutoff, values)

  private class LogImpl(override val minWeightCutoff: Float, override val maxWeightCutoff: Float, override val values: Seq[Float]) extends WeightNormalizer {
    /**
     * A zero weight gives -100 instead of log10's negative infinity, and very small weights are
     * held at -100 too; for example, 100 becomes 2.
     */
    private val flooring = -100f

    override protected def transform = Some(x => if (x != 0) math.max(math.log10(x), flooring).toFloat else flooring)
  }

  private class InvLogImpl(override val minWeightCutoff: Float, override val maxWeightCutoff: Float, override val values: Seq[Float]) extends WeightNormalizer {
    private val ceiling = 100f

    /**
     * This mirrors the log transform with the sign flipped, so larger weights give smaller results
     * and zero gives 100.
     */
    override protected def transform = Some(x => if (x != 0) math.min(-math.log10(x), ceiling).toFloat else ceiling)
  }

  private class LinearImpl(override val minWeightCutoff: Float, override val maxWeightCutoff: Float, override val values: Seq[Float]) extends WeightNormalizer {
    override protected def transform = None
  }

  private class InvLinearImpl(override val minWeightCutoff: Float, override val maxWeightCutoff: Float, override val values: Seq[Float]) extends WeightNormalizer {
    /**
     * Negation reverses the order, so the largest weight maps to `lowerBound`.
     */
    override protected def transform = Some(x => -x)
  }
}

sealed trait WeightNormalizer {
  def lowerBound: Float = 0.2f
  def upperBound: Float = 1.8f

  def minWeightCutoff: Float = 0f
  def maxWeightCutoff: Float = Float.MaxValue

  def values: Seq[Float]

  /**
   * Uses the same clamp-then-transform steps as `normalize`, so the bounds share its scale.
   */
  lazy val transformedValues: Seq[Float] = values
    .map(cutOff).map(x ⇒ transform.map(_(x)).getOrElse(x))

  lazy val minWeight: Float = transformedValues.min

  lazy val maxWeight: Float = transformedValues.max
  /**
   * For example, transformed values from 1 to 3 give k = 0.8, so 2 maps to 1.0. When min equals
   * max, k is infinite, but `normalize` returns 1 before using it.
   */
  lazy val k: Float = (upperBound - lowerBound) / (maxWeight - minWeight)

  // Maps a weight linearly into [lowerBound, upperBound]; all-equal weights map to 1
  def normalize(x: Float): Float = {
    if (minWeight == maxWeight) 1F
    else {
      val rangedValue: Float = cutOff(x)
      val y = transform.map(_(rangedValue)).getOrElse(rangedValue)
      (y - minWeight) * k + lowerBound
    }
  }

  /**
   * For example, with the default cutoffs, -5 becomes 0.
   */
  protected def cutOff(x: Float): Float = math.min(math.max(minWeightCutoff, x), maxWeightCutoff)

  protected def transform: Option[Float ⇒ Float]
}
