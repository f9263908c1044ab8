package com.jalvelio.dto.tasks;

/**
 * Outcome of a finished task: success is set when it succeeded, error when it failed.
 */
public class TaskResult {
    private TaskSuccessResult success;
    private TaskErrorResult error;

    public TaskSuccessResult getSuccess() {
        return success;
    }

    public void setSuccess(TaskSuccessResult success) {
        this.success = success;
    }

    public TaskErrorResult getError() {
        return error;
    }

    public void setError(TaskErrorResult error) {
        this.error = error;
    }
}
