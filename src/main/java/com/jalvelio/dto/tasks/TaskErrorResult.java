/*
 * Failure outcome stored in TaskResult.error: an exit code and a message. Fields left unset read
 * as 0 and null.
 */
package com.jalvelio.dto.tasks;

public class TaskErrorResult {
    private int exitCode;
    private String message;

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
