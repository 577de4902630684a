/*
 * Declares the layout type that is both OpenCL-backed and split into parts.
 */
package com.dalvera.graph.layout.force.lwjgl

import com.dalvera.graph.layout.force.ForceLayoutPartitions

trait CLForceLayoutPartitions[ID] extends CLForceLayout[ID] with ForceLayoutPartitions[ID]
