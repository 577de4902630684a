/*
 * A modal Swing dialog for entering a licence key of five groups of five upper-case letters or
 * digits joined by dashes. A key listener drops typed characters other than letters, digits and
 * dashes. The inner document filter upper-cases text, refuses edits that would exceed 29
 * characters, and schedules revalidation on the event thread. Validation enables or disables
 * Activate and sets the hint text. Activate revalidates the key and passes it to the subclass's
 * activatedLicenseKey, which reports back through setActivationResult. The top-level
 * UpperCaseDocumentFilter applies the same upper-casing and length limit without revalidating.
 */
package com.dalvera.license.l4j

import javax.swing._
import javax.swing.text._
import java.awt.event.{KeyAdapter, KeyEvent}
import java.awt.Frame

object LicenseKeyDialog extends Serializable {
  val keyLength: Int = 29
  /**
   * The 29 characters are 25 key characters plus 4 dashes. The length test runs before the regex,
   * and lower-case letters fail the regex.
   */
  def isLicenseKeyValid(key: String): Boolean = if (key.length == keyLength)
    key.matches("[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}")
  else
    false
}

abstract class LicenseKeyDialog(frame: Frame, defaultKey: Option[String] = None) extends AbstractLicenseKeyDialog(frame) {
  // A given default key must itself be valid; otherwise construction throws
  // IllegalArgumentException.
  require(!defaultKey.exists(x => !LicenseKeyDialog.isLicenseKeyValid(x)))
  import LicenseKeyDialog._

  setModal(true)
  // The filter is installed before the default key is set, so that text also passes through it.
  textFieldKey.getDocument.asInstanceOf[AbstractDocument].setDocumentFilter(new UpperCaseDocumentFilter(keyLength))
  // Only letters, digits and dashes may be typed into the key field
  textFieldKey.addKeyListener(new KeyAdapter {
    override def keyTyped(evt: KeyEvent): Unit = {
      val ch = evt.getKeyChar
      if (!ch.isLetterOrDigit && ch != '-') {
        evt.consume()
      }
    }
  })
  defaultKey.foreach(textFieldKey.setText)
  // Runs at once so the button and hint match the initial text.
  validateLicenseKey(textFieldKey.getText)

  def showDialog(): Unit = {
    pack()
    setLocationRelativeTo(frame)
    setVisible(true)
  }

  /**
   * Besides returning validity, this updates the UI; a valid key also moves focus to Activate.
   */
  private def validateLicenseKey(key: String): Boolean =
    if (isLicenseKeyValid(key)) {
      buttonActivate.setEnabled(true)
      buttonActivate.requestFocusInWindow
      buttonActivate.grabFocus
      labelError.setText("<html>Please click <b>Activate</b></html>.")
      true
    } else {
      buttonActivate.setEnabled(false)
      labelError.setText("<html>License Key: <b>XXXXX-XXXXX-XXXXX-XXXXX-XXXXX</b></html>")
      false
    }

  protected def activatedLicenseKey(key: String): Unit

  /**
   * On failure only the message changes, so the user can edit the key and retry. On success the
   * key is locked and Cancel becomes OK.
   */
  protected def setActivationResult(isSuccess: Boolean, msg: String): Unit = {
    labelError.setText(msg)
    if (isSuccess) {
      textFieldKey.setEnabled(false)
      buttonActivate.setEnabled(false)
      buttonCancel.setText("OK")
      buttonCancel.requestFocus
    }
  }

  override protected def onActivate(): Unit = {
    val key = textFieldKey.getText
    // Rechecks the field's current text so Activate never passes on an invalid key.
    if (validateLicenseKey(key)) {
      labelError.setText("Activating...")
      activatedLicenseKey(key)
    }
  }

  // Upper-cases entered text, rejects edits longer than len and revalidates the key after each change
  final class UpperCaseDocumentFilter(len: Int) extends DocumentFilter {
    @throws[BadLocationException]
    private def toStringBuilder(fb: DocumentFilter.FilterBypass): StringBuilder = {
      val doc = fb.getDocument
      val oldText = doc.getText(0, doc.getLength)
      new StringBuilder(oldText)
    }

    /**
     * invokeLater runs the validation on the event thread after the current document change has
     * finished.
     */
    private def invokeCheckValid(key: String): Unit = SwingUtilities.invokeLater(new Runnable() {
      override def run(): Unit = validateLicenseKey(key)
    })

    override def remove(fb: DocumentFilter.FilterBypass, offset: Int, length: Int): Unit = {
      fb.remove(offset, length)
      val sb = toStringBuilder(fb)
      sb.delete(offset, offset + length)
      invokeCheckValid(sb.toString)
    }

    @throws[BadLocationException]
    override def insertString(fb: DocumentFilter.FilterBypass, offset: Int, text: String, attr: AttributeSet): Unit = {
      val sb = toStringBuilder(fb)
      sb.insert(offset, text)
      val str = sb.toString
      if (str.length <= len) {
        fb.insertString(offset, text.toUpperCase, attr)
      }
      invokeCheckValid(toStringBuilder(fb).toString)
    }

    @throws[BadLocationException]
    override def replace(fb: DocumentFilter.FilterBypass, offset: Int, length: Int, text: String, attr: AttributeSet): Unit = {
      val sb = toStringBuilder(fb)
      sb.replace(offset, offset + length, text)
      // A paste that would overflow is rejected whole, not cut down to fit.
      if (sb.toString.length <= len) fb.replace(offset, length, text.toUpperCase, attr)
      invokeCheckValid(toStringBuilder(fb).toString)
    }
  }
}

import DocumentFilter._

final class UpperCaseDocumentFilter(len: Int) extends DocumentFilter {

  @throws[BadLocationException]
  override def insertString(fb: FilterBypass, offset: Int, text: String, attr: AttributeSet) {
    val sb = toStringBuilder(fb)
    sb.insert(offset, text)
    if (sb.toString().length() <= len) {
      fb.insertString(offset, text.toUpperCase(), attr)
    }
  }

  @throws[BadLocationException]
  override def replace(fb: FilterBypass, offset: Int, length: Int, text: String, attr: AttributeSet) {
    val sb = toStringBuilder(fb)
    sb.replace(offset, offset + length, text)
    if (sb.toString().length() <= len) {
      fb.replace(offset, length, text.toUpperCase(), attr)
    }
  }

  @throws[BadLocationException]
  private def toStringBuilder(fb: FilterBypass): java.lang.StringBuilder = {
    val doc = fb.getDocument()
    val oldText = doc.getText(0, doc.getLength())
    new java.lang.StringBuilder(oldText)
  }
}
