package com.dalvera.license.l4j

import javax.swing.text.{DocumentFilter, AttributeSet, BadLocationException}
import DocumentFilter._

/**
 * Keeps the document upper case and no longer than len characters.
 */
final class UpperCaseDocumentFilter(len: Int) extends DocumentFilter {

  @throws[BadLocationException]
  override def insertString(fb: FilterBypass, offset: Int, text: String, attr: AttributeSet) {
    val sb = toStringBuilder(fb)
    sb.insert(offset, text)
    // An edit that would exceed len is dropped whole rather than cut short, so an oversized paste
    // inserts nothing.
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
