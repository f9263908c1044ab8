package com.talrotro.vsstracker;

/**
 * The native change tracker library could not be loaded.
 */
public class VssTrackerLibraryException extends VssTrackerException {

    public VssTrackerLibraryException(Throwable cause) {
        super("VSS tracker library could not be loaded", cause);
    }
}
