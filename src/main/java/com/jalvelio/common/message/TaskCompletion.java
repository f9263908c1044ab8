package com.jalvelio.common.message;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.tasks.TaskSuccessResult;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * How a task that ran to its end went: whether it met warnings or errors, its result and issues.
 */
public final class TaskCompletion {

    private final boolean warnings;
    private final boolean errors;
    private final TaskSuccessResult success;
    private final List<Issue> issues;

    public TaskCompletion(boolean warnings, boolean errors, TaskSuccessResult success, List<Issue> issues) {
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
