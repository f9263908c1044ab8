package com.jalvelio.wib;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;

import java.util.Optional;

/**
 * This Index customizer tries to preserve the information from a previous
 * Windows Image Backup index if existing. It checks if the previous index
 * header has Windows Image Backup output information and if so, writes it
 * to the new index header.
 */
class WindowsImageBackupPreservePreviousIndexCustomizer implements IndexCustomizer {

    private final TreePath windowsImageBackupPath;

    /**
     * Constructor
     *
     * @param windowsImageBackupPath path to the Windows Image Backup dump
     */
    public WindowsImageBackupPreservePreviousIndexCustomizer(final TreePath windowsImageBackupPath) {
        this.windowsImageBackupPath = windowsImageBackupPath;
    }

    @Override
    public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(
            final TreePath mountPoint, final Optional<IndexHeader> previousIndexHeader) {

        // The same mount point rule applies as in WindowsImageBackupIndexCustomizer.
        if (!windowsImageBackupPath.startsWith(mountPoint)) {
            return Optional.empty();
        }
        // On a first run there is no previous header, so there is nothing to preserve.
        if (!previousIndexHeader.isPresent()) {
            return Optional.empty();
        }

        final WindowsImageBackupIndexHeader wsbHeader = new WindowsImageBackupIndexHeader(previousIndexHeader.get());
        if (!wsbHeader.isWindowsImageBackupOutputPresent()) {
            return Optional.empty();
        }

        // The previous output info is copied unchanged, so a later run with output info can still
        // rewrite paths from it.
        return Optional.<IndexHeaderCustomizer>of(
                new WindowsImageBackupIndexHeaderCustomizer(wsbHeader.getOutputInfo()));
    }

    @Override
    public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(final IndexHeader header) {
        // Without a current backup directory there is no target path, so entries are never
        // rewritten.
        return Optional.empty();
    }
}
