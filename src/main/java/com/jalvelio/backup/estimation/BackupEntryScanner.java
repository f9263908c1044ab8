/*
 * Wraps the selection filter in a visitor whose before-dispatch hook is this class's cancellation
 * check, then asks the given scanner for the mount point's entries through that filter and hands
 * back their iterator. The selection model, mount point and token are fixed at construction, so
 * one instance scans one mount point.
 */
package com.jalvelio.backup.estimation;

import com.jalvelio.backup.BackupCancelledException;
import com.jalvelio.backup.BeforeDispatchScanEntryBooleanVisitor;
import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.MountPointScanner;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.size.SelectionModelScanEntryFilter;

import java.util.Iterator;

/**
 * Scans the selected entries of a mount point. Cancellation is checked before each entry is
 * filtered, and ends the scan with a {@link PayloadInterruptedException}. The selection filter
 * takes none of the scan settings.
 */
class BackupEntryScanner {
    private final SelectionModel selectionModel;
    private final TreePath mountPoint;
    private final CancellationToken cancellationToken;
    private final StringResource strRes;

    BackupEntryScanner(SelectionModel selectionModel, TreePath mountPoint, CancellationToken cancellationToken,
                       StringResource strRes, BackupEntryScanSettings settings) {
        this.selectionModel = selectionModel;
        this.mountPoint = mountPoint;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
    }

    Iterator<ScanEntry> getScanEntries(MountPointScanner scanner) {
        // The method reference binds this instance, so the token is read again at each check
        // rather than once when the filter is built.
        BooleanScanEntryVisitor filter = new BeforeDispatchScanEntryBooleanVisitor(this::checkCancellation,
                new SelectionModelScanEntryFilter(selectionModel));
        // The scanner decides when entries are visited; any cancellation surfaces from whichever
        // call drives the filter, which may be the iterator's.
        return scanner.scan(mountPoint, filter).iterator();
    }

    private void checkCancellation() {
        if (cancellationToken.isCancelled()) {
            // This method declares no throws clause, so PayloadInterruptedException must be
            // unchecked; it carries the BackupCancelledException as its payload out through the
            // scanner.
            throw new PayloadInterruptedException(new BackupCancelledException(strRes, cancellationToken));
        }
    }
}
