package com.jalvelio.ui.account;

import com.jalvelio.ui.UiText;

/**
 * A new password or key the user entered is not acceptable; title and body are shown in a
 * dialog.
 */
public class ChangePasswordValidationException extends Exception {

    private final UiText title;
    private final UiText body;

    public ChangePasswordValidationException(UiText title, UiText body) {
        this.title = title;
        this.body = body;
    }

    public UiText getTitle() {
        return title;
    }

    public UiText getBody() {
        return body;
    }
}
