/*
 * The base exception of the tracker package. Subclasses pass their message and the library's
 * queued errors through its constructors, and the message text includes those errors, so logs show
 * them without a call to getExtendedErrors.
 */
package com.talrotro.vsstracker;

import java.util.Collections;
import java.util.List;

/**
 * The change tracker library reported an error, with the extended errors it queued for it.
 */
public class VssTrackerException extends Exception {

    /**
     * One queued error of the library: its type and description.
     */
    public static class ExtendedError {
        private final String type;
        private final String description;

        public ExtendedError(String type, String description) {
            this.type = type;
            this.description = description;
        }

        public String getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return type + ": " + description;
        }
    }

    /**
     * Never null: the message-only and cause constructors store an empty list, and the list
     * constructor stores the list it is given.
     */
    private final List<ExtendedError> extendedErrors;

    public VssTrackerException(String message) {
        this(message, Collections.emptyList());
    }

    public VssTrackerException(String message, List<ExtendedError> extendedErrors) {
        // Each error prints as "type: description" inside the list's brackets, e.g. "Open failed
        // [E1: access denied]". An empty list leaves the message unchanged.
        super(extendedErrors.isEmpty() ? message : message + " " + extendedErrors);
        this.extendedErrors = extendedErrors;
    }

    public VssTrackerException(String message, Throwable cause) {
        super(message, cause);
        this.extendedErrors = Collections.emptyList();
    }

    public List<ExtendedError> getExtendedErrors() {
        return extendedErrors;
    }
}
