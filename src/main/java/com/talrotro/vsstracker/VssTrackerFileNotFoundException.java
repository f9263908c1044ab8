/*
 * Subclass that passes its message and extended errors unchanged to the base tracker exception.
 */
package com.talrotro.vsstracker;

import java.util.List;

public class VssTrackerFileNotFoundException extends VssTrackerException {

    public VssTrackerFileNotFoundException(String message, List<ExtendedError> extendedErrors) {
        super(message, extendedErrors);
    }
}
