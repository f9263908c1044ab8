package com.jalvelio.dto.tasks;

/**
 * The issue counts of one mount point of a backup, in progress or done.
 */
public interface IssueBackupMount {

    int getWarningCount();

    int getErrorItemCount();

    int getErrorLinkCount();

    int getErrorNodeCount();

    int getErrorScanCount();

    int getMetaErrorCount();
}
