package com.jalvelio.vss;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueHandler;

/**
 * Shared lifecycle: start, then either done or abort. abort may be interrupted.
 */
public interface VssSet {
    void start(CancellationToken cancellationToken, IssueHandler issueHandler);
    void done(CancellationToken cancellationToken, IssueHandler issueHandler);
    void abort(String source) throws InterruptedException;

    /**
     * The form for sets whose issue handler came with their client: it calls the form above with
     * an empty handler.
     */
    default void start(CancellationToken cancellationToken) {
        start(cancellationToken, IssueHandler.empty());
    }

    default void done(CancellationToken cancellationToken) {
        done(cancellationToken, IssueHandler.empty());
    }

    /**
     * An interrupt while aborting is kept on the thread's interrupt flag.
     */
    default void abort(CancellationSource source) {
        try {
            abort(source.toValue());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
