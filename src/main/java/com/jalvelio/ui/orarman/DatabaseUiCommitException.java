/*
 * Unchecked exception whose message the controller shows directly to the user as bad-input text.
 */
package com.jalvelio.ui.orarman;

@SuppressWarnings("serial")
class DatabaseUiCommitException extends RuntimeException {
    DatabaseUiCommitException(String message) {
        super(message);
    }
}
