package com.jalvelio.common;

/**
 * A time limit passed before the work finished.
 */
public class TimeExpiredException extends Exception {

    public TimeExpiredException(String message) {
        super(message);
    }
}
