package com.talrotro.volsnaps.jfs2.backup.jfs2;

/**
 * A JFS2 snapshot could not be created, mounted, unmounted or deleted.
 */
public class Jfs2Exception extends Exception {

    public Jfs2Exception(String message) {
        super(message);
    }

    public Jfs2Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
