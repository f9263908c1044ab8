/*
 * Set whose start, abort and done do nothing, for use where no VSS session runs; any call order is
 * accepted.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueHandler;

public class DisabledVssSet implements VssSet {
    @Override
    public void start(CancellationToken cancellationToken, IssueHandler issueHandler) {

    }

    @Override
    public void abort(String source) {

    }

    @Override
    public void done(CancellationToken cancellationToken, IssueHandler issueHandler) {

    }
}
