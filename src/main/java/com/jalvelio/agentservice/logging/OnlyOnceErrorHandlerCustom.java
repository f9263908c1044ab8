/*
 * Adds one error issue to log4j's once-only error handler. The issue names the capitalized task
 * type and goes to the given issue handler on the first appender error. The parent's handling
 * still runs on every error.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;

import org.apache.commons.text.WordUtils;
import org.apache.log4j.helpers.OnlyOnceErrorHandler;
import org.apache.log4j.spi.LoggingEvent;

public class OnlyOnceErrorHandlerCustom extends OnlyOnceErrorHandler {

    private final String taskType;
    private final IssueHandler issueHandler;
    private boolean issueSent = false;

    OnlyOnceErrorHandlerCustom(final String taskType, final IssueHandler issueHandler) {
        this.taskType = taskType;
        this.issueHandler = issueHandler;
    }

    @Override
    public void error(String message, Exception e, int errorCode, LoggingEvent event) {
        super.error(message, e, errorCode, event);
        if (issueSent) {
            return;
        }
        issueHandler.handle(Issue.error("logging.0.error", WordUtils.capitalize(taskType)));
        // The flag is set only after handle returns, so if handle throws, the next error tries to
        // raise the issue again.
        issueSent = true;
    }
}
