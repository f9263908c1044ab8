package com.jalvelio.capita.handlers;

/**
 * The account's licence does not cover Capita backups.
 */
public class CapitaInvalidLicenceException extends RuntimeException {

    public CapitaInvalidLicenceException(String message) {
        super(message);
    }
}
