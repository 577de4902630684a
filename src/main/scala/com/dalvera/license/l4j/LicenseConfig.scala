/*
 * Holds a license setting: a base license type and string, plus an optional activated license type
 * and string that must be present together or absent together. Instances are read from a
 * properties file or stream, and the activation setters return new copies rather than changing the
 * instance. A copy can be written back with saveLicense, which stores the same four keys that
 * loading reads, so a saved file reloads to an equal config.
 */
package com.dalvera.license.l4j

import java.util.Properties

import com.dalvera.license.l4j.LicenseConfig._
import com.license4j.License

import scala.util.Try

case class LicenseConfig(licenseType: LicenseType, licenseString: String,
                         activatedLicenseType: Option[LicenseType], activatedLicenseString: Option[String]) {
  require(licenseType != null, s"Invalid license config file: cannot find $keyLicenseType field.")
  require(licenseString != null, s"Invalid license config file: cannot find $keyLicenseString field.")
  // An activated type without its string, or the reverse, is rejected, so the two predicates below
  // are never out of step.
  require((activatedLicenseType.isDefined && activatedLicenseString.isDefined) ||
    (activatedLicenseType.isEmpty && activatedLicenseString.isEmpty),
    s"Invalid license config file: there is only a field of $keyActivatedLicenseType and $keyActivatedLicenseString."
  )

  def isActivatedLicenseDefined: Boolean = activatedLicenseType.isDefined
  def isActivatedLicenseEmpty: Boolean = activatedLicenseType.isEmpty

  def setActivatedLicense(licType: LicenseType, licString: String): LicenseConfig =
    LicenseConfig(licenseType, licenseString, Some(licType), Some(licString))

  def setActivatedLicense(license: License): LicenseConfig = {
    // The license must either need no activation or have finished it.
    require(!license.isActivationRequired || license.isActivationCompleted)
    LicenseConfig(
      licenseType,
      licenseString,
      Some(license.getLicenseText match {
        // A null license text means the license came from a key, so the key type is recorded.
        case null => LicenseType.SecureLicenseKey
        case _ => LicenseType.LicenseText
      }),
      Some(license.getLicenseString)
    )
  }

  def removeActivatedLicense(): LicenseConfig =
    LicenseConfig(licenseType, licenseString, None, None)

  def saveLicense(filename: String): Try[LicenseConfig] = Try {
    // Passing false overwrites any existing file, and the null comment writes no comment line. A
    // write failure becomes a Failure.
    toProperties.store(new java.io.FileOutputStream(filename, false), null)
    this
  }

  def toProperties: Properties = {
    val p = new Properties()
    p.setProperty(keyLicenseType, licenseType.value.toString)
    p.setProperty(keyLicenseString, licenseString)
    // The activated keys are written only when they are set, so a reload gives None for them.
    activatedLicenseType.foreach(x => p.setProperty(keyActivatedLicenseType, x.value.toString))
    activatedLicenseString.foreach(x => p.setProperty(keyActivatedLicenseString, x))
    p
  }
}

object LicenseConfig {
  val keyLicenseType = "license-type"
  val keyLicenseString = "license-string"
  val keyActivatedLicenseType = "activated-license-type"
  val keyActivatedLicenseString = "activated-license-string"

  def apply(filename: String): LicenseConfig =
    apply(new java.io.FileInputStream(filename))

  def apply(is: java.io.InputStream): LicenseConfig = try {
    val p = new Properties()
    p.load(is)
    new LicenseConfig(
      toLicenseType(p.getProperty(keyLicenseType)),
      p.getProperty(keyLicenseString),
      toLicenseTypeOption(p.getProperty(keyActivatedLicenseType)),
      Option(p.getProperty(keyActivatedLicenseString))
    )
  }
  catch {
    // Any failure becomes an Error, including read errors and the constructor's require checks.
    case t: Throwable => throw new Error(t)
  }

  def apply(licenseType: LicenseType, licenseString: String): LicenseConfig =
    LicenseConfig(licenseType, licenseString, None, None)

  // null on a missing or invalid value, so the constructor's check reports the field
  private def toLicenseType(x: String): LicenseType =
    Try(LicenseType.fromValue(x.toInt)).getOrElse(null)
  private def toLicenseTypeOption(x: String): Option[LicenseType] =
    // A missing value or one that is not a number, such as "abc", gives None instead of throwing.
    Try(LicenseType.fromValue(x.toInt)).toOption

}
