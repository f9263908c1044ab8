package com.jalvelio.volsnap;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueHandler;

/**
 * Wraps a snapshot set so that extra work runs around its snapshot life cycle.
 *
 * @param <T> the snapshot set type of the platform
 */
public interface VolumeSnapshotDecoratorService<T> {

    /**
     * @return the decorated set, or the given set when there is nothing to add
     */
    T forSnapshotSet(IssueHandler issueHandler, CancellationToken cancellationToken, T snapshotSet);
}
