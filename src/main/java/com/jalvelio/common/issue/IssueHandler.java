package com.jalvelio.common.issue;

/**
 * Receives the issues a task meets.
 */
@FunctionalInterface
public interface IssueHandler {

    void handle(Issue issue);

    /** A handler that drops every issue. */
    static IssueHandler empty() {
        return issue -> {
        };
    }
}
