/*
 * Loads 16x16 Swing icons from image resources beside this package's classes, creating a new
 * ImageIcon per call.
 */
package com.dalvera.csplugins.allegrolayout.internal

import java.net.URL
import javax.swing.ImageIcon

package object resources {
  def iconAbout = icon("about-16x16.png")
  def iconCart = icon("cart-16x16.png")
  def iconRun = icon("run-16x16.png")
  def iconStop = icon("stop-16x16.png")
  def iconSupport = icon("support-16x16.png")
  
  def iconAllegroLayout = icon("allegrolayout-16x16.png")
  def iconAllegroLayoutUrl : URL = getClass.getResource("allegrolayout-16x16.png")
  
  /**
   * Name resolves relative to this package object's class location.
   */
  def icon(name: String) = new ImageIcon(getClass.getResource(name))
}
