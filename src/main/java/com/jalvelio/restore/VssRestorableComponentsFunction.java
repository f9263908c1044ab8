package com.jalvelio.restore;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.scan.VssWriterComponentInfo;

import java.util.List;

/**
 * Lists the VSS writer components of a backup that can be restored; problems found on the way go
 * to the issue handler.
 */
@FunctionalInterface
public interface VssRestorableComponentsFunction {
    List<VssWriterComponentInfo> getRestorableComponents(BackupInfo backupInfo, IssueHandler issueHandler)
            throws CalculationExecutionException, InterruptedException;
}
