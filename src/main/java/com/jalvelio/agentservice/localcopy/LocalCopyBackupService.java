package com.jalvelio.agentservice.localcopy;

import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

/**
 * Interface to abstract the LocalCopyFeatureService for backups.
 *
 */
public interface LocalCopyBackupService {
    /**
     * Gets the local copy path.
     *
     * @return the path the local copies are stored at
     */
    Path getLocalCopyPath();

    /**
     * Gets the current global threshold.
     *
     * @return the global threshold
     */
    GlobalThreshold getGlobalThreshold();

    /**
     * Finds the local copy model for the specified base.
     *
     * @param accountId the account id
     * @param backupDate the formatted backup date
     * @return on Optional with the local copy model
     */
    Optional<LocalCopyBaseModel> findLocalBase(UUID accountId, String backupDate);

    /**
     * Creates a FailureToken for a specified context.
     * @param issueHandler the issue handler to use
     * @param contextResource the context
     * @param strRes the string resource
     * @return a FailureToken instance
     */
    LocalCopyFailureToken createFailureToken(IssueHandler issueHandler, String contextResource, StringResource strRes);

    /**
     * Gets the current BackupLocationFactory.
     *
     * @return the BackupLocationFactory to determine where paths / locations will reside
     */
    BackupLocationFactory getBackupLocationFactory();
}
