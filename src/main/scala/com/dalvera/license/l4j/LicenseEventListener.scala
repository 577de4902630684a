/*
 * Callback that receives the DualLicenseManager whose license was updated.
 */
package com.dalvera.license.l4j

trait LicenseEventListener {
  def licenseUpdated(source: DualLicenseManager): Unit
}
