package com.jalvelio.service.locations;

/**
 * A location chosen by the user that cannot be used; carries a title and a message for the user.
 */
public class InvalidPathException extends Exception {
    private final String title;

    public InvalidPathException(String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
