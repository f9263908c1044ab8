/*
 * Checked exception for a failed template run, carrying a message and optionally its cause.
 */
package com.zenremex.shared.templates;

public class TemplateFailedException extends Exception {


    public TemplateFailedException(final String message) {
        super(message);
    }

    public TemplateFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
