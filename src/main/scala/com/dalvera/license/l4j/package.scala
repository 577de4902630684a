/*
 * Implicit conversions from license4j status, text and license values to the matching wrapper
 * classes, so that wrapper methods read as methods of the library types.
 */
package com.dalvera.license

import com.license4j._

import scala.language.implicitConversions

/**
 * Importing l4j._ lets library values call wrapper methods directly; each call builds a new
 * wrapper.
 */
package object l4j {
  implicit def toActivationStatusUtil(x: ActivationStatus): ActivationStatusUtil = new ActivationStatusUtil(x)
  implicit def toModificationStatusUtil(x: ModificationStatus): ModificationStatusUtil = new ModificationStatusUtil(x)
  implicit def toValidationStatusUtil(x: ValidationStatus): ValidationStatusUtil = new ValidationStatusUtil(x)
  implicit def toLicenseTextWrapper(x: LicenseText): LicenseTextWrapper = new LicenseTextWrapper(x)
  /**
   * Converts the Option itself rather than its contents, so wrapper calls work on an Option
   * without unwrapping it first.
   */
  implicit def toLicenseTextOptionWrapper(x: Option[LicenseText]): LicenseTextOptionWrapper = new LicenseTextOptionWrapper(x)
  implicit def toLicenseWrapper(x: License): LicenseWrapper = new LicenseWrapper(x)
}
