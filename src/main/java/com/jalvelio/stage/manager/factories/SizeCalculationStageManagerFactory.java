/*
 * Holds the six collaborators a size calculation scan works with: the tree walker source, string
 * resources, a cancellation token, the network connection factory, the storage system and the
 * entry scan settings. The constructor sets them once, and every field is final, so they are never
 * replaced for the life of the factory.
 */
package com.jalvelio.stage.manager.factories;

import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.google.common.base.Preconditions;

/**
 * The settings the stage managers of a size calculation scan with: how trees are walked, how
 * network shares are connected and which storage system holds the volumes.
 */
public class SizeCalculationStageManagerFactory {
    private final TreeWalkerFactory treeWalkerFactory;
    private final StringResource strRes;
    private final CancellationToken cancellationToken;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    private final StorageSystem storageSystem;
    private final BackupEntryScanSettings backupEntryScanSettings;

    public SizeCalculationStageManagerFactory(TreeWalkerFactory treeWalkerFactory, StringResource strRes,
                                              CancellationToken cancellationToken,
                                              NetworkConnectionManagerFactory networkConnectionManagerFactory,
                                              StorageSystem storageSystem, BackupEntryScanSettings backupEntryScanSettings) {
        // Each of the six arguments is checked in turn, and the first null one stops construction
        // with a NullPointerException carrying that parameter's name; for example, a null strRes
        // gives the message "strRes".
        this.treeWalkerFactory = Preconditions.checkNotNull(treeWalkerFactory, "treeWalkerFactory");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.cancellationToken = Preconditions.checkNotNull(cancellationToken, "cancellationToken");
        this.networkConnectionManagerFactory = Preconditions.checkNotNull(networkConnectionManagerFactory, "networkConnectionManagerFactory");
        this.storageSystem = Preconditions.checkNotNull(storageSystem, "storageSystem");
        this.backupEntryScanSettings = Preconditions.checkNotNull(backupEntryScanSettings, "backupEntryScanSettings");
    }
}
