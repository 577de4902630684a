/*
 * Holds the shared state and run control for a force-directed layout: positions, iteration count,
 * scale, gravity, the no-overlap flag, and the cancelled and released flags. These sit in atomic
 * holders so other threads can read or change them while a run is in progress. run is
 * synchronized; it clears cancellation and the iteration count, hands the work to runInternal,
 * then notifies listeners that the layout finished. Listeners run as Futures on a configurable
 * ExecutionContext, and no listener is ever called until one is set.
 */
package com.dalvera.graph.layout.force

import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicReference}

import com.dalvera.graph.layout.Float2Seq

import scala.collection.mutable
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration._
import language.postfixOps

trait ForceLayoutSupport[ID] extends ForceLayout[ID] {
  protected def initialPos: Float2Seq

  protected def runInternal(maxIterations: Int, useIntermediatePos: Boolean): Unit

  override def isReleased: Boolean = _isReleased.get

  protected val _cancelled: AtomicBoolean = new AtomicBoolean(false)

  override def resetCancelled(): Unit = _cancelled set false

  override def resetIteration(): Unit = _iteration set 0

  override def cancel(): Unit = _cancelled set true

  override def cancelled: Boolean = _cancelled.get

  protected val _iteration: AtomicInteger = new AtomicInteger(0)

  /**
   * Seeded from initialPos while the trait is being initialized; pos returns whatever sequence was
   * last stored here.
   */
  protected val _pos: AtomicReference[IndexedSeq[(Float, Float)]] = new AtomicReference[IndexedSeq[(Float, Float)]](initialPos)

  override def pos: IndexedSeq[(Float, Float)] = _pos.get

  override def iteration: Int = _iteration.get

  protected def setIteration(value: Int): Unit =
    _iteration set value

  protected val _scale: AtomicReference[Float] = new AtomicReference(1.0f)

  override def scale: Float = _scale.get

  override def setScale(value: Float): ForceLayoutSupport[ID] = {
    _scale.set(value)
    this
  }

  protected val _gravity: AtomicReference[Float] = new AtomicReference(1.0f)

  override def gravity: Float = _gravity.get

  override def setGravity(value: Float): ForceLayoutSupport[ID] = {
    // A negative gravity throws IllegalArgumentException and leaves the old value in place;
    // setScale has no such check.
    require (value >= 0.0f, s"gravity should be non-negative: $value")
    _gravity.set(value)
    this
  }

  protected val _center: AtomicReference[(Float, Float)] =
    // Computed once, at construction, as the barycenter of the initial positions; nothing in this
    // trait updates it afterwards.
    new AtomicReference(graph computeBaryCenter initialPos)

  protected val _isNoOverlap: AtomicBoolean = new AtomicBoolean(false)

  override def isNoOverlap: Boolean = _isNoOverlap.get

  override def setNoOverlap(value: Boolean): ForceLayoutSupport[ID] = {
    _isNoOverlap set value
    this
  }

  protected var _isReleased: AtomicBoolean = new AtomicBoolean(false)

  protected val _listeners: mutable.HashSet[ForceLayoutListener[ID]] with mutable.SynchronizedSet[ForceLayoutListener[ID]] = new mutable.HashSet[ForceLayoutListener[ID]] with mutable.SynchronizedSet[ForceLayoutListener[ID]]

  override def addListener(listener: ForceLayoutListener[ID]): ForceLayoutSupport[ID] = {
    _listeners add listener
    this
  }

  override def removeListener(listener: ForceLayoutListener[ID]): ForceLayoutSupport[ID] = {
    _listeners remove listener
    this
  }

  override def listenerCount: Int = _listeners.size

  /**
   * Defaults to 5 calls per second; callListeners itself does not read this value.
   */
  protected val _listenerRate: AtomicReference[Float] = new AtomicReference(5.0f)

  override def listenerRate: Float = _listenerRate.get()

  override def setListenerRate(maxCallsPerSecond: Float): ForceLayoutSupport[ID] = {
    _listenerRate.set(maxCallsPerSecond)
    this
  }

  private val _execContext: AtomicReference[ExecutionContext] = new AtomicReference[ExecutionContext](null)

  override def listenerExecContext: ExecutionContext = _execContext.get()

  override def setListenerExecContext(execContext: ExecutionContext): ForceLayout[ID] = {
    _execContext.set(execContext)
    this
  }

  /**
   * Plain var holding the Futures from the latest notification round; it is replaced as a whole
   * each round that fires.
   */
  private var futureCallbacks = Set.empty[Future[Unit]]

  /**
   * An update round is dropped if any Future from the previous round is still running. A finished
   * round always fires.
   */
  protected def callListeners(layoutFinished: Boolean, maxIterations: Int, useIntermediatePos: Boolean): Unit = {
    // Updates are skipped while callbacks of the previous round are still running; the final call always goes through.
    if(!futureCallbacks.exists(_.isCompleted==false) || layoutFinished == true ) {
      implicit val execContext: ExecutionContext = _execContext.get()
      if(execContext != null && _listeners.nonEmpty) {
        // Starts one Future per listener. A listener whose layoutUpdated returns true sets the
        // shared cancelled flag through cancel().
        futureCallbacks = _listeners.map { callback =>
          Future {
            if(layoutFinished)
              callback.layoutFinished(this, maxIterations, useIntermediatePos)
            else {
              if(callback.layoutUpdated(this, maxIterations, useIntermediatePos)) {
                this.cancel()
              }
            }
          }(execContext)
        } toSet

        if(layoutFinished)
          // Only the final notification blocks, for up to 2 seconds; Await.ready throws a
          // TimeoutException if listeners take longer.
          Await.ready(Future sequence futureCallbacks, 2 second)
      }
    }
  }

  /**
   * Only raises the flag. Because it locks the same monitor as run, it waits for any run in
   * progress to return.
   */
  override def release(): Unit = this.synchronized {
    _isReleased set true
  }

  override def run(maxIterations: Int, useIntermediatePos: Boolean): ForceLayoutSupport[ID] = this.synchronized {
    require(! isReleased, "ForceLayout.run() can't be called after ForceLayout.release() was called.")

    resetCancelled()
    resetIteration()
    // With zero or one position there is nothing to move, so the iteration count is set to 1 and
    // listeners still receive the finished call.
    if(pos.size > 1 ) {
      runInternal(maxIterations, useIntermediatePos)
    } else {
      setIteration(1)
    }
    callListeners(true, maxIterations, useIntermediatePos)
    this
  }
}

/**
 * Returning true from layoutUpdated asks the layout to cancel; layoutFinished's result is ignored.
 */
trait ForceLayoutListener[ID] {
  def layoutUpdated(source: ForceLayout[ID], maxIterations: Int, useIntermediatePos: Boolean ): Boolean
  def layoutFinished(source: ForceLayout[ID], maxIterations: Int, useIntermediatePos: Boolean ): Unit
}
