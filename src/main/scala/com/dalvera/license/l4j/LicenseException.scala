/*
 * The sealed base means only classes in this source extend it, and callers can catch all license
 * failures at once.
 */
package com.dalvera.license.l4j

/**
 * A null cause means no cause is recorded.
 */
sealed class LicenseException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
class ValidationException(message: String, cause: Throwable = null) extends LicenseException(message, cause)
class ActivationException(message: String, cause: Throwable = null) extends LicenseException(message, cause)
class DeactivationException(message: String, cause: Throwable = null) extends LicenseException(message, cause)
class ModificationException(message: String, cause: Throwable = null) extends LicenseException(message, cause)
