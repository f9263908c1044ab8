package com.jalvelio.account;

/**
 * An action that the backup account does not allow.
 */
public class BackupAccountCheckException extends Exception {
    public BackupAccountCheckException(String message) {
        super(message);
    }

    public BackupAccountCheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
