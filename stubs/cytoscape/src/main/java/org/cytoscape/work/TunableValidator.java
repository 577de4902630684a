// Stand-in for Cytoscape's org.cytoscape.work.TunableValidator: only the members this app calls.
package org.cytoscape.work;

public interface TunableValidator {
    enum ValidationState { OK, REQUEST_CONFIRMATION, INVALID }

    /** Appends a message for the user to errMsg when the state is not OK. */
    ValidationState getValidationState(Appendable errMsg);
}
