/*
 * Records the first failure of a local copy run and reports it once. An atomic flag makes the
 * first fail call win: it raises an error issue for the configured context and logs it with the
 * cause, while later calls only return. isFailed lets other parts of the copy stop early once any
 * failure has been recorded.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.common.FailureToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FailureToken to trigger LocalCopy failures.
 */
public class LocalCopyFailureToken implements FailureToken {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyFailureToken.class);

    /**
     * Starts false and only ever changes to true, so a token cannot be reset after a failure.
     */
    private final AtomicBoolean failed = new AtomicBoolean();
    private final IssueHandler issueHandler;
    private final String contextResource;
    private final StringResource strRes;


    /**
     * Creates a new instance.
     *
     * @param issueHandler the issueHandler to use
     * @param contextResource the resource that describes the context
     * @param strRes the StringResource instance
     */
    public LocalCopyFailureToken(final IssueHandler issueHandler, final String contextResource, final StringResource strRes) {
        this.issueHandler = issueHandler;
        this.contextResource = contextResource;
        this.strRes = strRes;
    }

    @Override
    public boolean isFailed() {
        return failed.get();
    }

    @Override
    public void fail(final Exception reason) {
        // getAndSet lets just one caller pass, even when several threads fail at once, so the
        // issue is raised a single time.
        if (failed.getAndSet(true)) {
            return;
        }

        // The issue carries the exception message only; the full exception appears in the log
        // entry below.
        final Issue error = Issue.error(contextResource, reason.getMessage());
        issueHandler.handle(error);

        final String message = error.format(strRes);
        LOGGER.error(message, reason);
    }
}
