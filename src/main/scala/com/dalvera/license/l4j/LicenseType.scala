/*
 * Defines a closed set of license kinds, each with a fixed integer code, and maps a code back to
 * its kind by searching the list of all kinds.
 */
package com.dalvera.license.l4j

sealed trait LicenseType {
  def value: Int
}

object LicenseType {
  case object LicenseText extends LicenseType { override def value = 1 }
  case object FloatingLicenseTest extends LicenseType { override def value = 2 }
  case object BasicLicenseKey extends LicenseType { override def value = 3 }
  case object SecureLicenseKey extends LicenseType { override def value = 4 }
  case object OnlineLicenseKey extends LicenseType { override def value = 5 }

  final val all: Seq[LicenseType] = Seq(
    LicenseText,
    FloatingLicenseTest,
    BasicLicenseKey,
    SecureLicenseKey,
    OnlineLicenseKey
  )

  /**
   * For example, 4 gives SecureLicenseKey, while 0 throws IllegalArgumentException.
   */
  def fromValue(x: Int): LicenseType = all
    .find(_.value == x)
    .getOrElse(throw new IllegalArgumentException(s"undefined value: $x"))
}
