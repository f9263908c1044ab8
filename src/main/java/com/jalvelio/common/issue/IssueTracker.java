package com.jalvelio.common.issue;

import java.util.List;

/**
 * An {@link IssueHandler} that keeps the issues it was given, in order.
 */
public interface IssueTracker extends IssueHandler {

    List<Issue> getIssues();

    default int count() {
        return getIssues().size();
    }
}
