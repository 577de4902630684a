/*
 * Turns a license4j ActivationStatus into a readable message. It also gives an optional message
 * that is empty only for completed activation or deactivation, so callers can treat any Some as a
 * failure.
 */
package com.dalvera.license.l4j

import com.license4j._

class ActivationStatusUtil(x:com.license4j.ActivationStatus) {
  def toMessage: String = x match {
    case ActivationStatus.ACTIVATION_SERVER_CONNECTION_ERROR => "Client can not connect to the activation server."
    case ActivationStatus.LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER => "Given license can not be found on the license server, license was removed."
    case ActivationStatus.ALREADY_ACTIVATED_ON_ANOTHER_COMPUTER => "License already activated on another computer."
    case ActivationStatus.MULTIPLE_ACTIVATION_LIMIT_REACHED => "License has multiple activations defined, and activation limit is reached."
    case ActivationStatus.MULTIPLE_DEACTIVATION_LIMIT_REACHED => "license has defined maximum allowed deactivation count is reached."
    case ActivationStatus.ACTIVATION_COMPLETED => "Activation successfully completed."
    case ActivationStatus.ACTIVATION_REQUIRED => "Activation required."
    case ActivationStatus.ACTIVATION_NOT_REQUIRED => "Activation NOT required."
    case ActivationStatus.ACTIVATION_HARDWAREID_ERROR => "Activation Hardware ID error."
    case ActivationStatus.ACTIVATION_REJECTED_IP_BLOCK_RESTRICTION => "Activation rejected due to IP block restriction."
    case ActivationStatus.ACTIVATION_REJECTED_FEATURE_DISABLED => "Activation rejected due to disabled activations."
    case ActivationStatus.ACTIVATION_NOT_FOUND_ON_SERVER => "Activation not found on server, used for license deactivation."
    case ActivationStatus.DEACTIVATION_COMPLETED => "Deactivation completed."
    // Any status not listed above falls back to a message that embeds the status's own string
    // form.
    case other => s"Unknown license activation error(code: $other)."
  }
  /**
   * ACTIVATION_REQUIRED and ACTIVATION_NOT_REQUIRED also yield Some here, so a caller that fails
   * on Some fails on those two as well.
   */
  def toMessageOption: Option[String] = x match {
    case ActivationStatus.ACTIVATION_COMPLETED => None
    case ActivationStatus.DEACTIVATION_COMPLETED => None
    case _ => Some(this.toMessage)
  }
}
