package com.jalvelio.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.talrotro.volsnap.SnapshotClient;

import java.util.List;
import java.util.UUID;

/**
 * Backup use starts with initializeForBackup and restore use with initializeForRestore. close
 * needs no checked-exception handling.
 */
public interface VssClient extends SnapshotClient, AutoCloseable {
    void initializeForBackup(CancellationToken cancellationToken, VssBackupSpec spec);
    void initializeForRestore(CancellationToken cancellationToken, String backupComponentDocument, UUID[] writersToEnable);

    /**
     * Gets the filetree as can be seen by the VSS writers.
     */
    VssTreeModel getWriterModel();

    VssBackupSet startBackupSet(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded);
    /**
     * As startBackupSet; a client that can retry creating the snapshot set does so until it times
     * out, telling the user through statusText.
     */
    default VssBackupSet startBackupSetWithRetries(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded,
            CancellationToken cancellationToken, StatusText statusText) {
        return startBackupSet(components, componentAdded);
    }

    VssRestoreSet createRestoreSet(VssComponentRestoreSet components, VssComponentMessageResolver componentAdded,
                                          VssSubcomponentMessageResolver subcomponentAdded);
    /**
     * One entry per writer, each listing its components.
     */
    List<VssWriterComponents> getWriterComponentsList();

    /**
     * Reloads the "meta" information for this client directly from the associated documents.
     *
     * @return the written metadata as a {@link VssTreeModel}
     */
    VssTreeModel loadWriterModel(Iterable<String> documents);

    /**
     * The shadow copy providers installed on the system.
     */
    VssProviderModel getProviderModel();

    void close();
}
