/*
 * Turns a license4j ValidationStatus into an English message. toMessage holds one sentence per
 * known status, and toMessageOption wraps it. In toMessageOption only LICENSE_VALID gives None,
 * and every other status, listed or not, gives Some with its text, so callers can report failures
 * the same way.
 */
package com.dalvera.license.l4j

import com.license4j._

class ValidationStatusUtil(x: ValidationStatus) {
  /**
   * The check runs before toMessage is called, so the "License valid." sentence is reached only
   * when a caller invokes toMessage directly.
   */
  def toMessageOption: Option[String] = x match {
    case ValidationStatus.LICENSE_VALID => None
    case _ => Some(toMessage)
  }

  /**
   * Each case compares x against a stable enum constant by equality, so the cases can be reordered
   * without changing the result.
   */
  def toMessage: String = x match {
    case ValidationStatus.LICENSE_VALID => "License valid."
    case ValidationStatus.LICENSE_INVALID => "License invalid."
    case ValidationStatus.LICENSE_EXPIRED => "License expired."
    case ValidationStatus.LICENSE_MAINTENANCE_EXPIRED => "License maintenance expired."
    case ValidationStatus.MISMATCH_PRODUCT_ID => "License signature is valid, but product id different."
    case ValidationStatus.MISMATCH_PRODUCT_EDITION => "License signature is valid, but product edition different."
    case ValidationStatus.MISMATCH_PRODUCT_VERSION => "License signature is valid, but product version different."
    case ValidationStatus.MISMATCH_HARDWARE_ID => "License signature is valid, but hardware id different."
    case ValidationStatus.FLOATING_LICENSE_SERVER_NOT_AVAILABLE => "Floating license server not available, either not running or client can not connect."
    case ValidationStatus.FLOATING_LICENSE_NOT_FOUND => "License with given product id does exists on the floating license server."
    case ValidationStatus.FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE => "All licenses are in use."
    case ValidationStatus.FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED => "Allowed license use count reached."
    case ValidationStatus.FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED => "Allowed license use time reached."
    case ValidationStatus.FLOATING_LICENSE_CLIENT_REJECTED => "Floating license server rejected client."
    case ValidationStatus.INCORRECT_SYSTEM_TIME => "System date/time is incorrect, at least 24 hours difference with checked online time source."
    case ValidationStatus.VALIDATION_REJECTED_IP_BLOCK_RESTRICTION => "Only applicable to Online Basic Key Floating Over Internet license type."
    case ValidationStatus.VALIDATION_REJECTED_FEATURE_DISABLED => "Validation rejected due to disabled validation."
    // Any status outside the listed constants falls here and is shown through its string form
    // instead of raising MatchError.
    case _ => s"Unknown license validation error(code: $x)."
  }
}
