package com.jalvelio.restore;

import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.cloud.ClientRestoreType;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.issue.Issue;

import java.util.List;

/**
 * Abstracts awareness of environment in which restore is executing in (i.e. cloud, client, etc.)
 */
public interface RestoreContext
{
    /**
     * Provides access to the backup mount payload inputs.
     *
     * @return the backup mount payload input provider
     */
    BackupMountPayloadInputProvider getProvider();

    /**
     * Submits the result of a successful restore analysis.
     *
     * @param jobId
     * @param summary
     * @param issues
     */
    void submitSuccessfulAnalysis(
        long jobId,
        RestoreSummary summary,
        List<Issue> issues);

    /**
     * Submits the result of an interrupted restore analysis.
     *
     * @param jobId
     * @param source
     */
    void submitInterruptedAnalysis(
        long jobId,
        CancellationSource source);

    /**
     * Submits the result of a failed restore analysis.
     *
     * @param jobId
     * @param message
     */
    void submitFailedAnalysis(
        long jobId,
        String message);

    /**
     * Kind of restore in this environment. For ClientRestoreType.LOCAL, RestoreCalculator builds
     * local-copy mount calculations and requires a LocalCopyRestoreConfiguration.
     */
    ClientRestoreType getRestoreType();
}
