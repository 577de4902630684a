/*
 * Lets Swing and AWT components take Scala functions as event handlers: with Implicits imported,
 * calls such as onAction or onStateChanged wrap the function in an anonymous listener and register
 * it on that component. onEDT queues a block of code to run later on the event dispatch thread.
 * Each call adds a new listener, so registering the same function twice makes it run twice per
 * event.
 */
package com.dalvera.graph.layout.view

import java.awt.{Container, ItemSelectable}
import java.awt.event._
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.swing.event._

import javax.swing._

object Swing {

  object Implicits {
    /**
     * The compiler applies this conversion on each use, so every onAction call builds a
     * short-lived wrapper around the same button.
     */
    implicit def AbstractButtonWrapper(x: AbstractButton) = new AbstractButtonWrapper(x)

    class AbstractButtonWrapper(x: AbstractButton) {
      def onAction(f: ActionEvent => Unit): Unit = x.addActionListener(new ActionListener {
        override def actionPerformed(event: ActionEvent): Unit = f(event)
      })
    }

    implicit def JEditorPaneWrapper(x: JEditorPane) = new JEditorPaneWrapper(x)

    class JEditorPaneWrapper(x: JEditorPane) {
      def onHyperlink(f: HyperlinkEvent => Unit) = x.addHyperlinkListener(new HyperlinkListener {
        override def hyperlinkUpdate(event: HyperlinkEvent): Unit = f(event)
      })
    }

    implicit def JSliderWrapper(x: JSlider) = new JSliderWrapper(x)

    class JSliderWrapper(x: JSlider) {
      def onStateChanged(f: ChangeEvent => Unit) = x.addChangeListener(new ChangeListener {
        override def stateChanged(event: ChangeEvent): Unit = f(event)
      })
    }

    implicit def ItemSelectableWrapper(x: ItemSelectable) = new ItemSelectableWrapper(x)
    class ItemSelectableWrapper(x: ItemSelectable) {
      def onItemStateChanged(f: ItemEvent => Unit): Unit = x.addItemListener(new ItemListener {
        override def itemStateChanged(event: ItemEvent): Unit = f(event)
      })
    }

    implicit def ContainerWrapper(x: Container) = new ContainerWrapper(x)
    class ContainerWrapper(x: Container) {
      /**
       * This listener receives every bound property change on the container.
       */
      def onPropertyChanged(f: PropertyChangeEvent => Unit): Unit = x.addPropertyChangeListener(new PropertyChangeListener {
        override def propertyChange(event: PropertyChangeEvent): Unit = f(event)
      })

      /**
       * With a property name, the listener fires only for changes to that one property.
       */
      def onPropertyChanged(propertyName: String)(f: PropertyChangeEvent => Unit): Unit =
        x.addPropertyChangeListener(propertyName, new PropertyChangeListener {
          override def propertyChange(event: PropertyChangeEvent): Unit = f(event)
        })
    }
  }

  /**
   * The body is passed by name, so it runs only when the queued Runnable executes on the event
   * thread. invokeLater returns at once, without waiting for it.
   */
  def onEDT(body: => Unit) = {
    SwingUtilities.invokeLater(new Runnable {
      override def run(): Unit = body
    })
  }
}
