/*
 * Renames the target entry in the install directory to destination, after first deleting any
 * existing destination. Every failure is logged and returns early, leaving success false for
 * callers reading succeeded. When cleanup is set, the renamed path is added to the caller's
 * filesToBeRemoved list.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.util.FileUtils;
import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

public class RenameActivity extends AbstractUpdaterActivity {
    /**
     * Owned by the caller and appended to here, so it must be a modifiable list.
     */
    private final List<File> filesToBeRemoved;
    private final String target;
    private final String destination;
    private final boolean cleanup;
    private boolean success = false;

    public RenameActivity(Logger logger, List<File> filesToBeRemoved, String target, String destination, boolean cleanup) {
        super(logger);
        this.filesToBeRemoved = filesToBeRemoved;
        this.target = target;
        this.destination = destination;
        this.cleanup = cleanup;
    }

    @Override
    public void perform() {
        AppLocations locations = getLocations();
        Path installDir = locations.getInstallDir().toPath();
        File targetFile = installDir.resolve(target).toFile();
        // A missing target returns silently with success still false, and no warning is logged.
        if (!targetFile.exists()) {
            return;
        }
        Path destinationPath = installDir.resolve(destination);
        File destinationFile = destinationPath.toFile();
        // The destination is cleared before renameTo, because File.renameTo can fail when the
        // destination already exists, depending on the platform.
        boolean deleted = FileUtils.deleteDirectory(destinationPath, logger);
        if (!deleted) {
            logger.warn(String.format("Previous lib directory '%s' is still present and could not be deleted, aborting update due to possible process lock", destination));
            return;
        }
        if (!targetFile.renameTo(destinationFile)) {
            logger.warn(String.format("Failed to move '%s' to '%s', aborting update due to possible process lock", target, destination));
            return;
        }
        if (cleanup) {
            filesToBeRemoved.add(destinationFile);
        }
        success = true;
    }

    public boolean succeeded() {
        return success;
    }
}
