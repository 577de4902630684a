/*
 * Checks LayoutContext validation. An OpenCL device is rejected in the Community edition and
 * reset, several invalid numeric settings are reported in one message, and bad edge weight
 * settings alone make the context invalid. It also checks that EdgeWeightContext.copy gives a copy
 * whose later changes do not reach the original.
 */
package com.dalvera.csplugins.allegrolayout.internal.layout.blocking

import com.dalvera.graph.layout.force.{Device, WeightNormalizer}
import org.cytoscape.work.TunableValidator.ValidationState._
import org.junit.Assert._
import org.junit.Test

class LayoutContextTest {
  // as at start: LWJGL first, so that the OpenCL devices are listed
  assertTrue(LayoutAlgorithm.initialize().isSuccess)

  /**
   * getValidationState appends its messages to the builder; a valid context gives (OK, "").
   */
  private def validate(context: LayoutContext): (AnyRef, String) = {
    val msg = new java.lang.StringBuilder
    (context.getValidationState(msg), msg.toString)
  }

  @Test def communityEditionFallsBackFromOpenCL(): Unit = {
    val cl = Device.list.find(_.isCL)
    assertTrue("no OpenCL device", cl.isDefined)
    val context = new LayoutContext
    assertEquals(Device.nonCL, context.getSelectedDevice)
    context.setSelectedDevice(cl.get)
    // This first validation both reports INVALID and resets the device, so the second one returns
    // OK with no message.
    val (state, msg) = validate(context)
    assertEquals(INVALID, state)
    assertTrue(msg, msg.contains("OpenCL acceleration is not supported for Community Edition"))
    assertEquals(Device.nonCL, context.getSelectedDevice)
    assertEquals((OK, ""), validate(context))
  }

  @Test def invalidSettingsAreReportedTogether(): Unit = {
    val context = new LayoutContext
    assertEquals((OK, ""), validate(context))
    // Four faults at once: zero scale, negative gravity, zero iterations, and a minimum cutoff
    // above the maximum.
    context.scale = 0
    context.gravity = -1
    context.maxIterations = 0
    context.edgeWeightContext.minWeightCutoff = 2
    context.edgeWeightContext.maxWeightCutoff = 1
    val (state, msg) = validate(context)
    assertEquals(INVALID, state)
    // Each fault must leave its own text in the single message.
    for (m <- Seq("scale coefficient", "gravity should", "maximum iterations", "flooring should not be greater"))
      assertTrue(msg, msg.contains(m))

    // the edge weight settings alone also make the whole invalid
    val weights = new LayoutContext
    // Both 2 and -0.5 for the minimum normalised weight are rejected.
    weights.edgeWeightContext.minNormalizedWeight = 2
    assertEquals(INVALID, validate(weights)._1)
    weights.edgeWeightContext.minNormalizedWeight = -0.5
    assertEquals(INVALID, validate(weights)._1)
  }

  @Test def edgeWeightContextCopyIsIndependent(): Unit = {
    val original = new EdgeWeightContext
    original.weightType.setSelectedValue(WeightNormalizer.log)
    original.useNormalizedEdgeWeight = false
    original.minWeightCutoff = 1; original.maxWeightCutoff = 50; original.defaultEdgeWeight = 3
    original.minNormalizedWeight = 0.2; original.maxNormalizedWeight = 0.8
    val copy = original.copy()
    def fields(c: EdgeWeightContext) = (c.weightType.getSelectedValue, c.useNormalizedEdgeWeight, c.minWeightCutoff,
      c.maxWeightCutoff, c.defaultEdgeWeight, c.minNormalizedWeight, c.maxNormalizedWeight)
    // The copy must match the original field by field.
    assertEquals(fields(original), fields(copy))
    copy.weightType.setSelectedValue(WeightNormalizer.square)
    copy.maxWeightCutoff = 7
    // Changing the copy's normaliser and maximum cutoff leaves the original at log and 50.
    assertEquals((WeightNormalizer.log, 50.0), (original.weightType.getSelectedValue, original.maxWeightCutoff))
  }
}
