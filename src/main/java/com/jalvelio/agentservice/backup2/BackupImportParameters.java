/*
 * Holds the settings of one backup import: a root string and a backup date, both required to be
 * non-null, and a redirector whose path-rewriting function and mapped roots are passed through.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.common.TreePath;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Collection;

class BackupImportParameters {
    private final String root;
    private final Instant backupDate;
    private final BackupImportRedirector redirector;

    BackupImportParameters(String root, Instant backupDate, BackupImportRedirector redirector) {
        this.root = Preconditions.checkNotNull(root);
        this.backupDate = Preconditions.checkNotNull(backupDate);
        // The redirector is stored without a null check, so getRedirectionFunction and
        // getFakeRoots rely on one having been supplied.
        this.redirector = redirector;
    }

    String getRoot(){
        return root;
    }

    Instant getBackupDate(){
        return backupDate;
    }

    Function<TreePath, TreePath> getRedirectionFunction(){
        return redirector.getRedirectionFunction();
    }

    Collection<TreePath> getFakeRoots(){
        return redirector.getRoots();
    }
}
