package com.jalvelio.service.email;

import com.jalvelio.common.StringResource;

import java.util.function.Consumer;

/**
 * The status text shown while a notification email is sent: each value the email messenger sets is
 * passed on to the task's status text, and null clears it.
 */
public final class EmailSendStatus {
    private final Consumer<String> statusText;

    private EmailSendStatus(Consumer<String> statusText) {
        this.statusText = statusText;
    }

    /**
     * The messenger sets already localised text, so the task's string resources are not needed to
     * show it.
     */
    public static EmailSendStatus wrapStatusText(StringResource strRes, Consumer<String> statusText) {
        return new EmailSendStatus(statusText);
    }

    public void set(String value) {
        statusText.accept(value);
    }
}
