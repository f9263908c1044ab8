/*
 * Wraps another IssueHandler. Each issue is first written to the given logger through the issue's
 * own logIssue, using the string resource, and is then handed to the wrapped handler.
 */
package com.jalvelio.common.issue;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.StringResource;

import org.slf4j.Logger;

/**
 * Logs each issue, then passes it on to the wrapped handler.
 */
public class LogIssueHandler implements IssueHandler {

    private final StringResource strRes;
    private final Logger logger;
    private final IssueHandler next;

    public LogIssueHandler(StringResource strRes, Logger logger, IssueHandler next) {
        this.strRes = checkNotNull(strRes, "strRes");
        this.logger = checkNotNull(logger, "logger");
        this.next = checkNotNull(next, "next");
    }

    @Override
    public void handle(Issue issue) {
        // Logging comes first, so the issue is in the log even if the next handler throws.
        issue.logIssue(strRes, logger);
        next.handle(issue);
    }
}
