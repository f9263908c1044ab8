package com.jalvelio.wib;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.dump.Dump;
import com.jalvelio.indexio.ExtraKeyInfo;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dump implementation for the Windows Server Backup Image Backup dump.
 * <p>When output information is available, the computer path is selected and the old backup
 * directories are excluded, so only the newest image backup is copied.
 * The cleanup handler is run when the dump is closed.
 */
class WindowsImageBackupDump implements Dump {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsImageBackupDump.class);

    /** Key that can be used to access the computer name in an IndexEntry of a file in the Wbadmin dump */
    public static final ExtraKeyInfo WIB_COMPUTER_NAME = new ExtraKeyInfo("WIB_COMPUTER_NAME", false);

    /** Key that can be used to access the current backup directory name in an IndexEntry of a file in the Wbadmin dump */
    public static final ExtraKeyInfo WIB_BACKUP_DIRECTORY_NAME = new ExtraKeyInfo("WIB_BACKUP_DIRECTORY_NAME", false);

    private final TreePath windowsImageBackupPath;
    /**
     * Guava Optional, unlike the java.util.Optional used by the index customizers.
     */
    private final Optional<WindowsImageBackupOutputInfo> outputInfo;
    private final Runnable cleanup;

    public WindowsImageBackupDump(final TreePath windowsImageBackupPath,
            final Optional<WindowsImageBackupOutputInfo> outputInfo, final Runnable cleanup) {

        // An absent output info must be passed as Optional.absent(), not null.
        Preconditions.checkNotNull(windowsImageBackupPath, "windowsImageBackupPath");
        Preconditions.checkNotNull(outputInfo, "outputInfo");
        Preconditions.checkNotNull(cleanup, "cleanup");

        this.windowsImageBackupPath = windowsImageBackupPath;
        this.outputInfo = outputInfo;
        this.cleanup = cleanup;
    }

    @Override
    public SelectionModelCustomizer getFileSelectionModelCustomizer() {
        return new SelectionModelCustomizer() {
            @Override
            public void apply(final LayeredSelectionModelEditor editor) {
                // With output info, only the computer subtree is selected and every older dated
                // backup under it is excluded, so only the current backup is copied.
                if(outputInfo.isPresent()) {
                    final WindowsImageBackupOutputInfo info = outputInfo.get();
                    editor.getLayerEditor(Authority.PrimaryFeature).includeNode(
                            info.getComputerPath(windowsImageBackupPath));

                    // These are all the backup directory names after the first one; with a single
                    // name nothing is excluded.
                    final Iterable<TreePath> dumpPaths = info.getOldBackupDirectoryPaths(windowsImageBackupPath);
                    for (final TreePath oldDumpPath : dumpPaths) {
                        editor.getLayerEditor(Authority.PrimaryFeature).excludeNode(oldDumpPath);
                    }
                }
                else {
                    // fallback to old behavior when output info is absent
                    editor.getLayerEditor(Authority.PrimaryFeature).includeNode(windowsImageBackupPath);
                }

                // Do not reuse temporary image data between job runs.
                editor.getLayerEditor(Authority.SecondaryFeature).excludeNode(windowsImageBackupPath);
            }
        };
    }

    @Override
    public SelectionModelCustomizer getOfflineSelectionModelCustomizer() {
        return new SelectionModelCustomizer() {
            @Override
            public void apply(final LayeredSelectionModelEditor editor) {
                // Offline selection is changed only when output info is absent; then the whole
                // image path is included.
                if (outputInfo.isPresent()) {
                    return;
                }
                LOGGER.debug("Windows Image Backup dump path '{}' unavailable",
                        windowsImageBackupPath.getFullPath(Joiner.on(File.separatorChar)));
                // fallback to old behavior when output info is absent
                editor.getLayerEditor(Authority.PrimaryFeature).includeNode(windowsImageBackupPath);
            }
        };
    }

    @Override
    public IndexCustomizer getIndexCustomizer() {
        // Without output info, no rewrite is made and only previous header data is carried over.
        if (outputInfo.isPresent()) {
            return new WindowsImageBackupIndexCustomizer(windowsImageBackupPath, outputInfo.get());
        }
        // If output info is not present, make sure previous output info is preserved in the index when possible.
        return new WindowsImageBackupPreservePreviousIndexCustomizer(windowsImageBackupPath);
    }

    @Override
    public String status(final StringResource strRes) {
        return strRes.getString("saving.image");
    }

    @Override
    public void close() throws IOException {
        // Closing runs the cleanup, which may delete the dump tree, so close only once the dump is
        // no longer read.
        cleanup.run();
    }
}
