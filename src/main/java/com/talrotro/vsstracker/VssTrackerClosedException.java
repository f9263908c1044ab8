package com.talrotro.vsstracker;

/**
 * The tracker was used after it was closed.
 */
public class VssTrackerClosedException extends VssTrackerException {

    public VssTrackerClosedException() {
        super("VSS tracker is closed");
    }
}
