package com.dalvera.csplugins.allegrolayout.internal.layout.interactive

import scala.concurrent._
import scala.concurrent.duration._

private final class RefreshRateSync(minUpdatePeriodMilliSec: Int, waitFuture: Future[_]) {
  private var lastSyncTime: Long = System.nanoTime()

  def sync(): Unit = {

    val curTime = System.nanoTime()
    val elapsedMilliSec = (curTime - lastSyncTime) / 1000000

    if (elapsedMilliSec < minUpdatePeriodMilliSec) {
      try {
        // Waits out the rest of the period, returning early once waitFuture completes; the timeout
        // exception is swallowed.
        Await.ready(waitFuture, (minUpdatePeriodMilliSec - elapsedMilliSec).milliseconds)
      } catch {
        case _: Throwable => /* not ready */
      }
    } else {
      Thread.sleep(1)
    }
    // Taken after the wait, so the next period starts when this one ended.
    lastSyncTime = System.nanoTime()
  }
}
