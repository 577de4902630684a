package com.dalvera.csplugins.allegrolayout.internal

import com.dalvera.TestSupport.closingDialogs
import org.junit.Assert._
import org.junit.Test

class ExpiryWarningTest {
  /** As at start: the licence load leaves the Community edition, and the expiry check then warns of nothing. */
  @Test def communityEditionGetsNoExpiryWarning(): Unit = {
    val (_, shown) = closingDialogs(1000) {
      assertTrue(LicenseManager.loadAnyLicense().isSuccess)
      assertFalse(LicenseManager.isActivated)
      assertFalse(LicenseManager.isProductActivated)
      assertEquals(None, LicenseManager.activatedEdition)
      Activator.showWarningIfExpiredIn(null, 3)
    }
    assertEquals(Nil, shown)
  }
}
