package com.jalvelio.service.tasks;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.google.common.collect.ImmutableList;

import java.time.Instant;
import java.util.List;

/**
 * The work of one run of a simple task.
 */
public interface Tasklet {

    Result execute() throws Exception;

    /**
     * The progress shown while the work runs.
     */
    TaskStatusValue getStatus();

    /**
     * Creates the work of each run of a task.
     */
    interface Factory {
        String getTaskName();

        Tasklet create(Instant startTime);
    }

    /**
     * How the work ended: whether it raised warnings or errors, its success result and its issues.
     */
    class Result {
        private final boolean warnings;
        private final boolean errors;
        private final TaskSuccessResult success;
        private final List<Issue> issues;

        public Result(boolean warnings, boolean errors, TaskSuccessResult success, List<? extends Issue> issues) {
            this.warnings = warnings;
            this.errors = errors;
            this.success = success;
            this.issues = ImmutableList.copyOf(issues);
        }

        public boolean hasWarnings() {
            return warnings;
        }

        public boolean hasErrors() {
            return errors;
        }

        public TaskSuccessResult getSuccess() {
            return success;
        }

        public List<Issue> getIssues() {
            return issues;
        }
    }
}
