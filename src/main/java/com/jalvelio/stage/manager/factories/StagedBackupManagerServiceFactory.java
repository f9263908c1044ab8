/*
 * Configures a staged backup with exactly the collaborators of a stream backup. It adds no state
 * and changes one answer, isStaged, which is true here; the protected fields and everything else
 * come from StreamBackupManagerServiceFactory.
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

/**
 * The stage managers of a staged backup: the same settings as a stream backup, with the items
 * estimated and hashed in stages of their own before they are processed.
 */
public class StagedBackupManagerServiceFactory extends StreamBackupManagerServiceFactory {

    public StagedBackupManagerServiceFactory(TreeWalkerFactory treeWalkerFactory, StringResource strRes,
                                             ByteSizeFormatter byteSizeFormatter, BackupAnalysis analysis, Account account,
                                             IssueHandler issueHandler, BackupExtraMode backupExtraMode, FileService fileService,
                                             CbtSupplierService cbtSupplierService, BackupLocationFactory backupLocationFactory,
                                             HardLinkSupport hardLinkSupport, BackupEntryScanSettings backupEntryScanSettings,
                                             boolean localCopyEnabled, ExtraDataKeyFilter extraDataKeyFilter,
                                             UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkIndexEntryEvaluatorFactory) {
        // All fifteen arguments go to the parent unchanged and in the same order, so the parent's
        // rules hold here too: strRes must not be null, while the rest are stored as passed, null
        // included.
        super(treeWalkerFactory, strRes, byteSizeFormatter, analysis, account, issueHandler, backupExtraMode, fileService,
                cbtSupplierService, backupLocationFactory, hardLinkSupport, backupEntryScanSettings, localCopyEnabled,
                extraDataKeyFilter, unselectedLinkIndexEntryEvaluatorFactory);
    }

    @Override
    public boolean isStaged() {
        // Fixed at true whatever the arguments, so a caller reading isStaged to choose between the
        // one-pass and the staged flow always takes the staged one for this factory.
        return true;
    }
}
