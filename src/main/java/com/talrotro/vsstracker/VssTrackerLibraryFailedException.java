package com.talrotro.vsstracker;

/**
 * A call into the native change tracker library failed for an unknown reason.
 */
public class VssTrackerLibraryFailedException extends VssTrackerException {

    public VssTrackerLibraryFailedException(Throwable cause) {
        super("VSS tracker library call failed", cause);
    }
}
