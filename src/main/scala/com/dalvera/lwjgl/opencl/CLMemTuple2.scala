package com.dalvera.lwjgl.opencl

import org.lwjgl.opencl.CLMem

/**
 * A pair of OpenCL buffers, the target of the package's toCLMemTuple2 conversion.
 */
final class CLMemTuple2(val tuple: (CLMem, CLMem))
