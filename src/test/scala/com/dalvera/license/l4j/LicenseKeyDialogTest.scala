/*
 * Drives the key dialog on Swing's event thread. An anonymous subclass records each key passed to
 * activatedLicenseKey. The text field is edited, and the Activate button's state is read after
 * each edit.
 */
package com.dalvera.license.l4j

import com.dalvera.TestSupport.onEdt
import org.junit.Assert._
import org.junit.Test

class LicenseKeyDialogTest {
  private def edt[T](body: => T): T = {
    val result = onEdt(body)
    // This empty second pass lets work the edit posted to the event queue run before the caller
    // reads any state.
    onEdt(()) // the check queued by the edit
    result
  }

  /** Activate is enabled only for five dash-joined groups of five upper-case letters or digits, read as the field shows them. */
  @Test def activateFollowsTheKeyAsShown(): Unit = {
    var tried = List.empty[String]
    val dlg = edt(new LicenseKeyDialog(null) { def activatedLicenseKey(key: String): Unit = tried ::= key })
    val field = dlg.textFieldKey
    def enter(edit: => Unit): Boolean = { edt(edit); edt(dlg.buttonActivate.isEnabled) }
    assertFalse(edt(dlg.buttonActivate.isEnabled))
    // Each key breaks one rule: a four-character group, an underscore separator, a six-character
    // group, or a '#'.
    for (bad <- Seq("ABCDE-12345-FGHIJ-67890-KLMN", "ABCDE-12345-FGHIJ-67890_KLMNO", "ABCDEF-2345-FGHIJ-67890-KLMNO", "ABCDE-12345-FGHIJ-67890-KLM#O"))
      assertFalse(bad, enter(field.setText(bad)))

    assertTrue(enter(field.setText("abcde-12345-fghij-67890-klmno")))
    assertEquals("ABCDE-12345-FGHIJ-67890-KLMNO", field.getText)
    // Typing past keyLength leaves the key unchanged, so Activate stays enabled.
    assertTrue("a key too long is dropped", enter { field.setCaretPosition(LicenseKeyDialog.keyLength); field.replaceSelection("X") })
    assertFalse(enter(field.getDocument.remove(28, 1)))
    // Retyping the removed last character in lower case restores a valid key.
    assertTrue(enter { field.setCaretPosition(28); field.replaceSelection("o") })

    edt(dlg.buttonActivate.doClick())
    assertEquals(List("ABCDE-12345-FGHIJ-67890-KLMNO"), tried)
    assertEquals("Activating...", edt(dlg.labelError.getText))
    edt(dlg.dispose())
  }
}
