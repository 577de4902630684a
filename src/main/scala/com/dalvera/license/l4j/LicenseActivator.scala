/*
 * Validates license4j licenses of several types against a fixed public key and product identity,
 * then activates or deactivates them, turning any non-success status into an exception. The
 * companion's apply builds the concrete implementation from its arguments. Config-based and
 * string-based calls first go through validate, which picks the LicenseValidator overload by
 * license type and throws unless the validation status yields no message. Activation and
 * deactivation then run on that validated License.
 */
package com.dalvera.license.l4j

import com.license4j.{License, _}

protected object LicenseActivator {
  private class Impl(
    override protected val publicKey : String,
    override protected val productId : String,
    override protected val edition   : Option[String] = None,
    override protected val version   : Option[String] = None,
    override protected val internalHidden  : Option[String] = None)
      extends LicenseActivator

  def apply(
    publicKey      : String,
    productId      : String,
    edition        : Option[String] = None,
    version        : Option[String] = None,
    internalHidden : Option[String] = None) : LicenseActivator = new Impl(
      publicKey,
      productId,
      edition,
      version,
      internalHidden
    )

}

protected trait LicenseActivator {
  type ErrorMessage = Option[String]

  protected def publicKey      : String
  protected def productId      : String
  protected def edition        : Option[String] = None
  protected def version        : Option[String] = None
  protected def internalHidden : Option[String] = None

  /**
   * Needs config to hold an activated license, else it throws IllegalArgumentException; it only
   * validates and does not attempt activation.
   */
  def validateActivated(config: LicenseConfig) : License = {
    if (config.isActivatedLicenseEmpty)
      throw new IllegalArgumentException("config has no activated license.")
    validate(config.activatedLicenseType.get, config.activatedLicenseString.get)
  }

  /**
   * If an activated license is already stored, it is revalidated and returned without activating
   * again; otherwise the plain license is validated and then activated.
   */
  def activate(config: LicenseConfig) : License =
    if (config.isActivatedLicenseDefined)
      validate(config.activatedLicenseType.get, config.activatedLicenseString.get)
    else activate(config.licenseType, config.licenseString)

  def activate(licType: LicenseType, licString: String): License = {
    val license = validate(licType, licString)
    activate(license)
  }

  /**
   * Revalidates the stored activated license and then deactivates it, throwing
   * DeactivationException when the resulting activation status yields a message.
   */
  def deactivate(config: LicenseConfig) : License = {
    if (config.isActivatedLicenseEmpty)
      throw new IllegalArgumentException("config has no activated license.")
    val license = validate(config.activatedLicenseType.get, config.activatedLicenseString.get)
    LicenseValidator.autoDeactivate(license)
    license.getActivationStatus.toMessageOption.foreach(msg => throw new DeactivationException(msg))
    license
  }

  /**
   * Deactivates a License without revalidating it, and reads the outcome back from the same
   * object.
   */
  def deactivate(license: License) : License = {
    LicenseValidator.autoDeactivate(license)
    license.getActivationStatus.toMessageOption.foreach(msg => throw new DeactivationException(msg))
    license
  }

  private def validate(licType: LicenseType, licString: String): License = {
    // Lazy, so the timer handler is built only when an online key is validated.
    lazy val timerHandler = new DefaultOnlineLicenseKeyCheckTimerHandlerImpl("Online license key validation failed.", false)

    val validatedLic = licType match {
      case LicenseType.LicenseText =>
        // Absent edition or version become null via orNull.
        LicenseValidator.validate(licString, publicKey, productId, edition.orNull, version.orNull, null, null)

      case LicenseType.BasicLicenseKey =>
        // Basic keys need internalHidden, and .get throws NoSuchElementException when it was not
        // given.
        LicenseValidator.validate(licString, publicKey, internalHidden.get, null, null, 0)

      case LicenseType.SecureLicenseKey =>
        LicenseValidator.validate(licString, publicKey, null, null, null, 0)

      case LicenseType.OnlineLicenseKey =>
        LicenseValidator.validate(licString, publicKey, productId, edition.orNull, version.orNull, null, null, timerHandler)

      case LicenseType.FloatingLicenseTest =>
        throw new IllegalArgumentException(s"Unsupported licType: $licType")

      case _ => throw new IllegalArgumentException(s"Unknown licType: $licType")
    }
    // Any validation status that yields a message becomes ValidationException.
    validatedLic.getValidationStatus.toMessageOption.foreach(msg => throw new ValidationException(msg))
    validatedLic
  }

  private def activate(license: License): License = {
    // A null validation status means the license was never validated.
    if (license.getValidationStatus == null)
      throw new IllegalArgumentException("license should be validated at first.")

    if (license.getValidationStatus == ValidationStatus.LICENSE_VALID) {
      // Activation runs only when the license requires it and it is not yet done; the License that
      // autoActivate returns is what gets passed back. Otherwise the input is returned unchanged.
      if (license.isActivationRequired && !license.isActivationCompleted) {
        val lic = LicenseValidator.autoActivate(license)
        lic.getActivationStatus.toMessageOption.foreach(msg => throw new ActivationException(msg))
        lic
      } else {
        license
      }
    } else throw new IllegalArgumentException(license.getValidationStatus.toMessage)
  }
}
