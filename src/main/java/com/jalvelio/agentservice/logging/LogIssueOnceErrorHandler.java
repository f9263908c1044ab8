/*
 * Log4j error handler that turns appender errors into a single issue. The first error, through any
 * of the three overloads, reports a "logging.0.error" issue with the task type capitalized, so
 * "backup" becomes "Backup". Every later error is dropped, and the error text, event and throwable
 * are never used.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;

import org.apache.commons.text.WordUtils;
import org.apache.logging.log4j.core.ErrorHandler;
import org.apache.logging.log4j.core.LogEvent;

/**
 * An {@link ErrorHandler} that reports the first error it encounters as an Issue to an {@link IssueHandler}, ignoring all later errors.
 */
public class LogIssueOnceErrorHandler implements ErrorHandler {

    private final IssueHandler issueHandler;
    private final String taskType;

    boolean logged = false;

    public LogIssueOnceErrorHandler(final IssueHandler issueHandler, final String taskType) {

        this.issueHandler = issueHandler;
        this.taskType = taskType;
    }

    @Override
    public void error(final String msg) {

        if (logged) {
            return;
        }
        issueHandler.handle(Issue.error("logging.0.error", WordUtils.capitalize(taskType)));
        // Set only after handle returns, so if handle throws, the next error tries again.
        logged = true;
    }

    @Override
    public void error(final String msg, final Throwable t) {

        if (logged) {
            return;
        }
        issueHandler.handle(Issue.error("logging.0.error", WordUtils.capitalize(taskType)));
        logged = true;
    }

    @Override
    public void error(final String msg, final LogEvent event, final Throwable t) {

        if (logged) {
            return;
        }
        issueHandler.handle(Issue.error("logging.0.error", WordUtils.capitalize(taskType)));
        logged = true;
    }

}
