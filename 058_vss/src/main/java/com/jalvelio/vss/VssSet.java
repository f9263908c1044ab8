package com.jalvelio.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueHandler;

/**
 * Shared lifecycle: start, then either done or abort. abort may be interrupted.
 */
public interface VssSet {
    void start(CancellationToken cancellationToken, IssueHandler issueHandler);
    void done(CancellationToken cancellationToken, IssueHandler issueHandler);
    void abort(String source) throws InterruptedException;
}
