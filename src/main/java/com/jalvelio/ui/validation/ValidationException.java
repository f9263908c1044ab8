package com.jalvelio.ui.validation;

import com.jalvelio.ui.UiText;

/**
 * Input that fails validation; the error is a text the view resolves for display.
 */
public class ValidationException extends Exception {

    private final UiText error;

    public ValidationException(UiText error) {
        this.error = error;
    }

    public ValidationException(String message) {
        super(message);
        this.error = UiText.literal(message);
    }

    public UiText getError() {
        return error;
    }
}
