package com.jalvelio.cloud;

/**
 * An error answer of the storage platform: the HTTP status and, where the platform gave one, its
 * own error code; otherwise the agent's code for the refusal. Never 0, which the tasks that report
 * this code take for success.
 */
public class StoragePlatformException extends Exception {
    /** The agent's code for a login the platform refused (the account tasks' LOGIN_ERROR). */
    static final int LOGIN_ERROR = -5;
    /** The agent's code for an answer the client has no code for (the account tasks' ERROR_OTHER). */
    static final int OTHER_ERROR = -6;

    private final int status;
    private final int code;

    public StoragePlatformException(int status, int code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }
}
