/*
 * Wraps another AbortionToken, passing state queries and reasons straight through and adding
 * reporting to abort. The first abort, while the wrapped token is not yet aborted, forwards it and
 * raises an error Issue built from contextResource and args. It also logs the formatted message
 * and, when a log messenger is present, adds the same message there.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.agentservice.logging.LogStoragePlatformErrorMessengerService;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorAbortionService implements AbortionToken {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitorAbortionService.class);

    private final AbortionToken abortionToken;
    private final IssueHandler issueHandler;
    private final String contextResource;
    private final Optional<LogStoragePlatformErrorMessengerService> logStoragePlatformErrorMessengerService;
    protected final StringResource strRes;
    /**
     * Format arguments for the error issue; empty unless a subclass or same-package code fills it
     * before abort.
     */
    protected String[] args = new String[0];

    MonitorAbortionService(final AbortionToken abortionToken, final IssueHandler issueHandler,
            final String contextResource, final Optional<LogStoragePlatformErrorMessengerService>
            logStoragePlatformErrorMessengerService, final StringResource strRes) {

        this.abortionToken = abortionToken;
        this.issueHandler = issueHandler;
        this.contextResource = contextResource;
        this.logStoragePlatformErrorMessengerService
                = logStoragePlatformErrorMessengerService;
        this.strRes = strRes;
    }

    @Override
    public boolean isAborted() {
        return abortionToken.isAborted();
    }

    @Override
    public void abort() {
        // Checked against the wrapped token, so a token already aborted elsewhere produces no
        // issue or log entry.
        if (!isAborted()) {
            abortionToken.abort();
            final Issue error = Issue.error(contextResource, args);
            issueHandler.handle(error);
            final String message = error.format(strRes);
            LOGGER.error(message);
            logStoragePlatformErrorMessengerService.ifPresent(e
                    -> e.addErrorMessage(message)
            );
        }
    }

    public void abort(final Exception ex) {
        // Aborting comes first, so the issue is reported before the reason is stored; the reason
        // is still set when the token was already aborted.
        this.abort();
        this.setReason(ex);
    }

    @Override
    public Exception getReason(final long timeoutInMillis) throws InterruptedException {
        return abortionToken.getReason(timeoutInMillis);
    }

    @Override
    public void setReason(final Exception reason) {
        abortionToken.setReason(reason);
    }
}
