/*
 * Wraps license library LicenseText and License objects in plain Scala accessors: null strings
 * become empty strings, expiry flags come from remaining-day counts, and an Option wrapper lifts
 * the same queries so a missing license text gives None.
 */
package com.dalvera.license.l4j

import com.license4j.{License, LicenseText, ValidationStatus, ActivationStatus}

import java.util.Date

class LicenseTextWrapper(x: LicenseText) {
  require(x != null, "LicenseText is null.")

  /**
   * True only when exactly 0 days remain; a negative count reads as not expired.
   */
  def isExpired: Boolean = expireDaysRemaining == 0

  def expireDate: Date = x.getLicenseExpireDate

  def expireDaysRemaining: Int = x.getLicenseExpireDaysRemaining(null)

  def isMaintenanceExpired: Boolean = maintenanceExpireDaysRemaining == 0

  def maintenanceExpireDate: Date = x.getLicenseMaintenanceExpireDate

  def maintenanceExpireDaysRemaining: Int = x.getLicenseMaintenanceExpireDaysRemaining(null)

  def quantity: Int = x.getLicenseQuantity

  /**
   * Null becomes "", sparing callers a null check; the user fields below do the same.
   */
  def validEdition: String = x.getLicenseValidProductEdition match {
    case null => ""
    case x => x
  }

  def validityPeriod: Int = x.getLicenseValidityPeriod

  def fullName: String = x.getUserFullName match {
    case null => ""
    case x => x
  }

  def email: String = x.getUserEMail match {
    case null => ""
    case x => x
  }

  def company: String = x.getUserCompany match {
    case null => ""
    case x => x
  }

  def registeredTo: String = x.getUserRegisteredTo match {
    case null => ""
    case x => x
  }
}

class LicenseTextOptionWrapper(x: Option[LicenseText]) {
  // None is allowed and makes every accessor return None; only Some(null) is rejected.
  require(!x.exists(_ == null), "x is Some(null).")

  def isExpired: Option[Boolean] = x map (_ isExpired)

  def expireDate: Option[Date] = x map (_ expireDate)

  def expireDaysRemaining: Option[Int] = x map (_ expireDaysRemaining)

  def quantity: Option[Int] = x map (_ quantity)

  def validEdition: Option[String] = x map (_ validEdition)

  def validityPeriod: Option[Int] = x map (_ validityPeriod)

  def fullName: Option[String] = x map (_ fullName)

  def email: Option[String] = x map (_ email)

  def company: Option[String] = x map (_ company)

  def registeredTo: Option[String] = x map (_ registeredTo)
}

class LicenseWrapper(x: License) {
  require(x != null, "License is null.")

  /**
   * Valid only for the exact LICENSE_VALID status; every other status counts as invalid.
   */
  def isValid: Boolean = x.getValidationStatus == ValidationStatus.LICENSE_VALID

  def isActivated: Boolean = x.getActivationStatus == ActivationStatus.ACTIVATION_COMPLETED
}
