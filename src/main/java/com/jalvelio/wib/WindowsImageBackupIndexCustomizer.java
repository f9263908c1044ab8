package com.jalvelio.wib;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.RewritePathFunction;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * This Index customizer writes the output information to the index and
 * rewrites the current backup directory paths from the old index
 * to the current backup directory path.
 */
class WindowsImageBackupIndexCustomizer implements IndexCustomizer {

    private final TreePath windowsImageBackupPath;
    private final WindowsImageBackupOutputInfo outputInfo;

    public WindowsImageBackupIndexCustomizer(
            final TreePath windowsImageBackupPath, final WindowsImageBackupOutputInfo outputInfo) {

        this.windowsImageBackupPath = windowsImageBackupPath;
        this.outputInfo = outputInfo;
    }

    @Override
    public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer(
            final TreePath mountPoint, final Optional<IndexHeader> previousIndexHeader) {

        // The header is written only for the mount point that contains the image path; other mount
        // points get no WIB header.
        if (!windowsImageBackupPath.startsWith(mountPoint)) {
            return Optional.empty();
        }

        return Optional.<IndexHeaderCustomizer>of(new WindowsImageBackupIndexHeaderCustomizer(outputInfo));
    }

    @Override
    public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction(final IndexHeader header) {
        // This reads the previous index header. If it has no WIB output, entries are kept at their
        // old paths.
        final WindowsImageBackupIndexHeader wibHeader = new WindowsImageBackupIndexHeader(header);
        if (!wibHeader.isWindowsImageBackupOutputPresent()) {
            return Optional.empty();
        }

        // create path rewriter from previous index location to new index location
        final WindowsImageBackupOutputInfo previousOutputInfo = wibHeader.getOutputInfo();
        // Each path is built from its own computer name and current directory. For example,
        // X/PC1/Backup 2014-01-01 becomes X/PC1/Backup 2014-02-01 for the entries of the previous
        // index.
        final TreePath sourcePath = previousOutputInfo.getCurrentBackupDirectoryPath(windowsImageBackupPath);
        final TreePath targetPath = outputInfo.getCurrentBackupDirectoryPath(windowsImageBackupPath);
        // add some safety, source and target must have the same length
        Preconditions.checkArgument(sourcePath.getElementCount() == targetPath.getElementCount(),
                "source and target must have the same length");

        return Optional.<Function<IndexEntry, IndexEntry>>of(new RewritePathFunction(sourcePath, targetPath));
    }
}
