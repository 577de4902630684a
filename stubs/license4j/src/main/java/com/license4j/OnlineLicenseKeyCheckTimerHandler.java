// Stands in for license4j's OnlineLicenseKeyCheckTimerHandler, the receiver of periodic online key
// checks. The stand-in always refuses an online key, so no check runs and nothing is received.
package com.license4j;

public interface OnlineLicenseKeyCheckTimerHandler {
}
