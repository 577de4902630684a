/*
 * Names common OpenCL compiler flags and joins any chosen set of them into one option string for a
 * program build.
 */
package com.dalvera.lwjgl.opencl

/**
  * Wrapper class for compile options passed to clBuildProgram
  */
case class CompileOption(text: String)

object CompileOption {

  val SINGLE_PRECISION_CONSTANTS = CompileOption("-cl-single-precision-constant")
  val DENORMS_ARE_ZERO = CompileOption("-cl-denorms-are-zero")
  val DISABLE_OPT = CompileOption("-cl-opt-disable")
  val STRICT_ALIASING = CompileOption("-cl-strict-aliasing")
  val ENABLE_MAD = CompileOption("-cl-mad-enable")
  val NO_SIGNED_ZEROS = CompileOption("-cl-no-signed-zeros")
  val UNSAFE_MATH = CompileOption("-cl-unsafe-math-optimizations")
  val FINITE_MATH_ONLY = CompileOption("-cl-finite-math-only")
  val FAST_RELAXED_MATH = CompileOption("-cl-fast-relaxed-math")
  val DISABLE_WARNINGS = CompileOption("-w")
  val WARNINGS_ARE_ERRORS = CompileOption("-Werror")

  /**
   * Joins the texts in argument order with single spaces, so optionString(ENABLE_MAD,
   * DISABLE_WARNINGS) gives "-cl-mad-enable -w"; with no arguments it gives an empty string.
   */
  def optionString(option: CompileOption*) = option.map(_.text).mkString(" ")

}
