/*
 * Subclass forwarding its message and extended errors to VssTrackerException, adding nothing else.
 */
package com.talrotro.vsstracker;

import java.util.List;

public class VssTrackerInvalidParameterException extends VssTrackerException {

    public VssTrackerInvalidParameterException(String message, List<ExtendedError> extendedErrors) {
        super(message, extendedErrors);
    }
}
