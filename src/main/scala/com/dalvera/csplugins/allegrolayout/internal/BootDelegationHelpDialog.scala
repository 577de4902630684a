/*
 * Builds the dialog shown when missing packages could not be added to the boot delegation setting
 * automatically, with HTML steps for adding them by hand. The host OS, read from a framework
 * property, decides whether a Windows-only hint appears and what the folder button does. All setup
 * runs in the constructor, and sizing comes last.
 */
package com.dalvera.csplugins.allegrolayout.internal

import java.io.File

import org.osgi.framework.BundleContext

import Swing.Implicits._

/**
  * Show How-to guide for BootDelegation
  */
class BootDelegationHelpDialog(context: BundleContext,
                               missingProps: Seq[String],
                               customPropPathname: String)
  extends AbstractBootDelegationHelpDialog {

  /**
   * These are compared with ==; only Windows and Mac change behaviour, while Linux and UnknownOS
   * both end up hiding the folder button.
   */
  trait OS
  object Windows extends OS
  object Linux extends OS
  object Mac extends OS
  object UnknownOS extends OS

  private val os: OS = {
    // Matching is a lowercase substring test, e.g. "Windows 10" becomes "windows 10" and picks
    // Windows; the checks run in order, so the first match wins.
    val osName = context.getProperty("org.osgi.framework.os.name").toLowerCase
    if (osName.contains("windows")) Windows
    else if (osName.contains("linux")) Linux
    else if (osName.contains("mac")) Mac
    else UnknownOS
  }

  /**
   * This key is used both in the text and to read the current value.
   */
  private val keyBootDelegation = "org.osgi.framework.bootdelegation"
  /**
   * Shown in the example line so the user appends to the current value instead of replacing it,
   * e.g. "sun.*" with missing a, b gives "sun.*,a,b" with no spaces, and no value gives "a,b".
   */
  private val existingProps = context.getProperty(keyBootDelegation)
  // karaf.base with any "framework" path segment dropped
  private val cytoscapePathname = context.getProperty("karaf.base")
    .split("/\\".toCharArray)
    .filterNot(_.equalsIgnoreCase("framework"))
    .mkString(File.separator)

  /**
   * The prose joins the missing packages with ", ", but the example config line joins them with
   * "," so the shown value stays a comma list without spaces.
   */
  private val htmlString =
    "<html><body>" +
    s"  <p>AllegroLayout failed to add missing package property(<b>${missingProps.mkString(", ")}</b>) in '<b>$keyBootDelegation</b>' config automatically.<br/>" +
    "     AllegroLayout will start properly after adding the property. This is required only once.</p>" +
    "  <p>Please do one of the followings.</p>" +
    "  <ul>" +
    "     <li>Please restart Cytoscape as administrator or with an administrative right." +
    (if (os == Windows) "<br/><br/>Go to Cytoscape folder, right click on Cytoscape, and click on 'Run as administrator'" else "") +
    "     </li>" +
    "  </ul>" +
    "  <ul>" +
    s"     <li>Please\u00a0add the property(<strong>${missingProps.mkString(", ")}</strong>) manually as followed:" +
    "         <ol>" +
    "             <li>go to the Cytoscape folder.</li>" +
    s"             <li>open the file by using a text editor: <strong>$customPropPathname</strong></li>" +
    s"             <li>add <strong>${missingProps.mkString(", ")}</strong> as like the following<br/><br/>" +
    "                 <code>org.osgi.framework.storage.clean=onFirstInit</code><br/>" +
    "                 <code>org.osgi.framework.system.packages.extra=org.apache.karaf.branding,...</code><br/>" +
    "                 <code>karaf.startlevel.bundle=200</code><br/>" +
    s"                 <code>$keyBootDelegation=${Option(existingProps).fold("")(_ + ",")}<strong>${missingProps.mkString(",")}</strong></code><br/>" +
    "                 <code>karaf.systemBundlesStartLevel=99</code><br/><br/>" +
    "             </li>" +
    "             <li>restart Cytoscape.</li>" +
    "         </ol>" +
    "     </li>" +
    "  </ul>" +
    "</body></html>"

  setTitle("AllegroLayout")
  // The content type is set before setText so the string is parsed as HTML rather than shown as
  // literal tags.
  htmlEditorPane.setContentType("text/html")
  htmlEditorPane.setText(htmlString)

  if (os == Windows) {
    // explorer opens the folder itself; the process result is not checked.
    buttonGoToCytoscape.onAction(_ =>
      Runtime.getRuntime.exec(Array("explorer", cytoscapePathname)))
  }
  else if (os == Mac) {
    // open -R reveals the folder in the Mac file browser instead of opening it.
    buttonGoToCytoscape.onAction(_ =>
      Runtime.getRuntime.exec(Array("open", "-R", cytoscapePathname)))
  }
  else {
    // No opener is defined for other systems, so the button is hidden rather than left doing
    // nothing.
    buttonGoToCytoscape.setVisible(false)
  }

  // pack runs last so the window fits the HTML content and the final button visibility.
  this.pack()

}
