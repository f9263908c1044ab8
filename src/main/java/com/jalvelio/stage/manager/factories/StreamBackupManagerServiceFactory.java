/*
 * Keeps the collaborators of a backup's stage managers and reports through isStaged that this kind
 * of backup is not staged. The constructor stores its fifteen arguments in the same-named fields.
 * The fields are protected, so StagedBackupManagerServiceFactory, which passes its own arguments
 * straight through, reads the same state. isStaged is the one behaviour that subclass replaces.
 */
package com.jalvelio.stage.manager.factories;

import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.CbtSupplierService;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.google.common.base.Preconditions;

/**
 * The stage managers of a stream backup, which processes each mount point in one pass; snapshot
 * backups always run this way.
 */
public class StreamBackupManagerServiceFactory implements BackupStageManagerFactory {
    /**
     * Protected so subclasses read them directly, and final so nothing changes them after
     * construction.
     */
    protected final TreeWalkerFactory treeWalkerFactory;
    protected final StringResource strRes;
    protected final ByteSizeFormatter byteSizeFormatter;
    protected final BackupAnalysis analysis;
    protected final Account account;
    protected final IssueHandler issueHandler;
    protected final BackupExtraMode backupExtraMode;
    protected final FileService fileService;
    protected final CbtSupplierService cbtSupplierService;
    protected final BackupLocationFactory backupLocationFactory;
    protected final HardLinkSupport hardLinkSupport;
    protected final BackupEntryScanSettings backupEntryScanSettings;
    /**
     * Held as a primitive, so unlike the object fields it can never be null.
     */
    protected final boolean localCopyEnabled;
    protected final ExtraDataKeyFilter extraDataKeyFilter;
    protected final UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkIndexEntryEvaluatorFactory;

    public StreamBackupManagerServiceFactory(TreeWalkerFactory treeWalkerFactory, StringResource strRes,
                                             ByteSizeFormatter byteSizeFormatter, BackupAnalysis analysis, Account account,
                                             IssueHandler issueHandler, BackupExtraMode backupExtraMode, FileService fileService,
                                             CbtSupplierService cbtSupplierService, BackupLocationFactory backupLocationFactory,
                                             HardLinkSupport hardLinkSupport, BackupEntryScanSettings backupEntryScanSettings,
                                             boolean localCopyEnabled, ExtraDataKeyFilter extraDataKeyFilter,
                                             UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkIndexEntryEvaluatorFactory) {
        // Only strRes is checked: a null strRes fails construction with a NullPointerException
        // whose message is "strRes". Every other argument, null included, is stored as given.
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.byteSizeFormatter = byteSizeFormatter;
        this.analysis = analysis;
        this.account = account;
        this.issueHandler = issueHandler;
        this.backupExtraMode = backupExtraMode;
        this.fileService = fileService;
        this.cbtSupplierService = cbtSupplierService;
        this.backupLocationFactory = backupLocationFactory;
        this.hardLinkSupport = hardLinkSupport;
        this.backupEntryScanSettings = backupEntryScanSettings;
        this.localCopyEnabled = localCopyEnabled;
        this.extraDataKeyFilter = extraDataKeyFilter;
        this.unselectedLinkIndexEntryEvaluatorFactory = unselectedLinkIndexEntryEvaluatorFactory;
    }

    @Override
    public boolean isStaged() {
        // Fixed at false; StagedBackupManagerServiceFactory overrides it to return true.
        return false;
    }
}
