package com.jalvelio.orarman;

/**
 * A database connection could not be made or used; the cause tells why.
 */
public class OracleRmanConnectionException extends RuntimeException {

    public OracleRmanConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
