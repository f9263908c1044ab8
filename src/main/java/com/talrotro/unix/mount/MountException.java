package com.talrotro.unix.mount;

/**
 * A mount, unmount or mount check failed.
 */
public class MountException extends Exception {

    public MountException(String message) {
        super(message);
    }

    public MountException(String message, Throwable cause) {
        super(message, cause);
    }
}
