/*
 * Wraps common Swing chores: queuing code on the event dispatch thread, and attaching Scala
 * functions as hyperlink or button listeners through implicit classes.
 */
package com.dalvera.csplugins.allegrolayout.internal

import java.awt.event.{ActionEvent, ActionListener}
import javax.swing.{AbstractButton, JEditorPane, SwingUtilities}
import javax.swing.event.{HyperlinkEvent, HyperlinkListener}

object Swing {
  /**
   * The by-name `body` is not run at call time but later on the event dispatch thread, and
   * `invokeLater` returns right away.
   */
  def onEDT(body: => Unit) {
    SwingUtilities.invokeLater { new Runnable { override def run() { body } } }
  }

  /**
   * Import `Swing.Implicits._` to call `onHyperlink` and `onAction` on components.
   */
  object Implicits {
    implicit class JEditorPaneWrapper(x: JEditorPane) {
      /**
       * Each call adds another listener, so repeated calls stack handlers rather than replacing
       * them.
       */
      def onHyperlink(f: HyperlinkEvent => Unit) {
        x.addHyperlinkListener { new HyperlinkListener {
          override def hyperlinkUpdate(event: HyperlinkEvent): Unit = f(event)
        }
      }
    }
  }

    implicit class AbstractButtonWrapper(x: AbstractButton) {
      def onAction(f: ActionEvent => Unit) {
        x.addActionListener { new ActionListener {
          override def actionPerformed(event: ActionEvent): Unit = f(event)  }
        }
      }
    }
  }
}
