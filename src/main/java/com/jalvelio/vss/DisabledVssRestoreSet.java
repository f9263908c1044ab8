/*
 * Restore set used when VSS is off: it includes no components and ignores file restore statuses.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueHandler;

import java.util.Collections;

public class DisabledVssRestoreSet implements VssRestoreSet {
    @Override
    public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
        return Collections.emptyList();
    }

    /**
     * Statuses are dropped, and nothing is recorded for later calls.
     */
    @Override
    public void setFileRestoreStatus(VssWriterComponentId componentId, VssFileRestoreStatus status) {

    }

    /**
     * Start, abort and done do nothing, so any call order is accepted.
     */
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
