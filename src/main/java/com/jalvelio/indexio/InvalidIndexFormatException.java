package com.jalvelio.indexio;

/**
 * Index data that breaks the index format. Unchecked, as format checks run where no IOException
 * is declared.
 */
public class InvalidIndexFormatException extends RuntimeException {
    public InvalidIndexFormatException(String message) {
        super(message);
    }
}
