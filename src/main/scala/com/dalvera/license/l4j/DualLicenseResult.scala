/*
 * Pairs a license with a flag marking whether it is a trial.
 */
package com.dalvera.license.l4j

import com.license4j.License

case class DualLicenseResult(license: License, isTrial: Boolean)
