/*
 * Turns a license4j ModificationStatus into an English message for display. toMessage matches the
 * status against known constants, and toMessageOption reuses it. toMessageOption returns None only
 * for a completed modification, so callers can treat Some as something to report.
 */
package com.dalvera.license.l4j

import com.license4j._

class ModificationStatusUtil(x: ModificationStatus) {
  /**
   * Each listed constant maps to a fixed sentence, and the order of cases does not matter because
   * every pattern is a distinct stable constant.
   */
  def toMessage: String = {
    x match {
      case ModificationStatus.ACTIVATION_NOT_FOUND_ON_SERVER => "Activation not found on server"
      case ModificationStatus.MODIFICATION_COMPLETED => "Modification successfully completed, license modified."
      case ModificationStatus.MODIFICATION_COMPLETED_PREVIOUSLY => "Modification already completed, no need to modify license."
      case ModificationStatus.MODIFICATION_KEY_EXPIRED => "Modification key expired."
      case ModificationStatus.MODIFICATION_KEY_NOT_FOUND_ON_SERVER => "Modification key not found on server."
      case ModificationStatus.MODIFICATION_KEY_USAGE_LIMIT_REACHED => "Modification usage limit reached."
      case ModificationStatus.MODIFICATION_KEY_USED_FOR_ANOTHER_LICENSE => "Modification key already used on another computer for another license."
      case ModificationStatus.MODIFICATION_NOT_SUPPORTED => "Modification is not supported, if activation return type is an activation code."
      case ModificationStatus.MODIFICATION_REJECTED_FEATURE_DISABLED => "Modification rejected due to disabled activations."
      case ModificationStatus.MODIFICATION_REJECTED_IP_BLOCK_RESTRICTION => "Modification rejected due to IP block restriction."
      case ModificationStatus.MODIFICATION_REJECTED_FOR_LICENSE => "Modification rejected."
      case ModificationStatus.MODIFICATION_STATUS_UNKNOWN => "Modification status unknown; because either license is invalid or not activated."
      case ModificationStatus.SERVER_CONNECTION_ERROR => "Client can not connect to server."
      // Catches any status not listed above and embeds its string form, so the match does not
      // throw MatchError.
      case _ =>s"Unknown license modification error(code: $x)."
    }
  }

  /**
   * MODIFICATION_COMPLETED_PREVIOUSLY is not exempted here, so it still yields Some with its
   * message.
   */
  def toMessageOption: Option[String] = x match {
    case ModificationStatus.MODIFICATION_COMPLETED => None
    case _ => Some(toMessage)
  }
}
