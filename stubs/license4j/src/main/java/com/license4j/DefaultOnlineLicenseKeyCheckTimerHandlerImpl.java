// Stands in for license4j's DefaultOnlineLicenseKeyCheckTimerHandlerImpl. The stand-in always
// refuses an online key, so the handler is only kept with its failure message.
package com.license4j;

public class DefaultOnlineLicenseKeyCheckTimerHandlerImpl implements OnlineLicenseKeyCheckTimerHandler {
    private final String failureMessage;
    private final boolean exitOnFailure;

    public DefaultOnlineLicenseKeyCheckTimerHandlerImpl(String failureMessage, boolean exitOnFailure) {
        this.failureMessage = failureMessage;
        this.exitOnFailure = exitOnFailure;
    }
}
