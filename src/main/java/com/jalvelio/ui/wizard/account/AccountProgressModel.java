package com.jalvelio.ui.wizard.account;

import com.google.common.base.Preconditions;
import com.jalvelio.ui.tasks.TaskLogViewerBuilder;

/**
 * Outcome of the connect-account task for the pages after the progress page: the task id, whether
 * it succeeded or the error it reported, and the task log to show.
 */
public class AccountProgressModel {
    private final String taskId;
    private boolean accountTaskSuccess;
    private String accountTaskError;
    private TaskLogViewerBuilder.Model taskLogModel;

    private AccountProgressModel(String taskId) {
        this.taskId = taskId;
    }

    public static Builder withTaskId(String taskId) {
        return new Builder(taskId);
    }

    public String getTaskId() {
        return taskId;
    }

    public boolean isAccountTaskSuccess() {
        return accountTaskSuccess;
    }

    public void setAccountTaskSuccess() {
        accountTaskSuccess = true;
        accountTaskError = null;
    }

    public String getAccountTaskError() {
        return accountTaskError;
    }

    public void setAccountTaskError(String accountTaskError) {
        this.accountTaskError = accountTaskError;
        accountTaskSuccess = false;
    }

    /**
     * Null when the task logged nothing worth showing.
     */
    public TaskLogViewerBuilder.Model getTaskLogModel() {
        return taskLogModel;
    }

    public void setTaskLogModel(TaskLogViewerBuilder.Model taskLogModel) {
        this.taskLogModel = taskLogModel;
    }

    public static class Builder {
        private final String taskId;

        private Builder(String taskId) {
            this.taskId = Preconditions.checkNotNull(taskId, "taskId");
        }

        public AccountProgressModel create() {
            return new AccountProgressModel(taskId);
        }
    }
}
