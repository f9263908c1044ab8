/*
 * Moves every file from the staging source tree to the same relative place under the install
 * directory, then deletes the source tree. destinationFile maps each path by stripping the source
 * prefix. moveFile clears an existing destination and then tries a rename, then mv on non-Windows
 * systems, then copy-and-delete.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.ExecResult;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.jalvelio.backup5.updater.util.Shredder;
import com.jalvelio.backup5.updater.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class ReplaceInstallDirActivity extends AbstractUpdaterActivity {
    private final File sourceDir;
    private final Os operatingSystem;
    private final Shredder shredder;

    public ReplaceInstallDirActivity(Logger logger, File sourceDir, Os operatingSystem, Shredder shredder) {
        super(logger);
        if (sourceDir == null) {
            throw new IllegalArgumentException("sourceDir may not be null");
        }
        if (operatingSystem == null) {
            throw new IllegalArgumentException("operatingSystem may not be null");
        }
        this.sourceDir = sourceDir;
        this.operatingSystem = operatingSystem;
        this.shredder = shredder;
    }

    /**
     * Assumes f lies under sourceDir. Example: source /tmp/up and file /tmp/up/lib/a.jar give
     * lib/a.jar under the install directory.
     */
    private File destinationFile(File f) {
        String fullFilePath = f.getAbsolutePath();
        String fullSourcePath = sourceDir.getAbsolutePath();
        return new File(getLocations().getInstallDir(), fullFilePath.substring(fullSourcePath.length()));
    }

    @Override
    public void perform() {
        logger.info("Replacing files in [" + getLocations().getInstallDir() + "] with files in [" + sourceDir + "]");
        // Only files are moved; directories are created by mkdirs. A failed file is logged and the
        // walk continues. The source tree is deleted afterwards only if every file was moved;
        // otherwise the first error is thrown.
        final IOException[] firstError = new IOException[1];
        Util.forEachFileRecursive(sourceDir, f -> {
            if (!f.isDirectory()) {
                File toFile = destinationFile(f);
                try {
                    moveFile(f, toFile, operatingSystem);
                } catch (IOException e) {
                    logger.error("Could not move " + f.getName(), e);
                    if (firstError[0] == null) {
                        firstError[0] = e;
                    }
                }
            }
        });
        if (firstError[0] != null) {
            throw new UncheckedIOException("Could not move all files from [" + sourceDir + "]", firstError[0]);
        }
        Util.deleteDir(sourceDir);
    }

    public void moveFile(File from, File to, Os operatingSystem) throws IOException {
        logger.info("Moving [" + from.getAbsoluteFile() + "] to [" + to.getAbsolutePath() + "]");
        // The result of mkdirs is ignored; a missing parent shows up later as a failed rename or
        // copy.
        to.getParentFile().mkdirs();
        if (to.exists()) {
            // Existing .exe and .dll destinations go through the shredder, which is handed the
            // install directory and may rename the file instead of deleting it. A failed removal
            // is only logged, and the move is still attempted.
            if (to.getName().endsWith(".exe") || to.getName().endsWith(".dll")) {
                if (!this.shredder.deleteOrRenameIfLocked(getLocations().getInstallDir(), to)) {
                    logger.error("Could not overwrite " + to.getAbsolutePath());
                }
            } else if (!to.delete()) {
                logger.error("Could not overwrite " + to.getAbsolutePath());
            }
        }
        if (!from.renameTo(to)) {
            if (operatingSystem != Os.WINDOWS) {
                logger.info("Move failed, using operating system mv");
                try {
                    ExecResult r = Util.exec(this.logger, new String[]{"mv", "-f", from.getAbsolutePath(), to.getAbsolutePath()
                    });
                    if (r.getReturnCode() == 0) {
                        return;
                    }
                    // A non-zero exit code falls through to the copy fallback below.
                    this.logger.error("mv failed with error code " + r.getReturnCode() + ". Output:\n" + r.getOutput());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, then continues with the copy fallback.
                    Thread.currentThread().interrupt();
                }
            }
            logger.info("Move failed, using copy");
            // An IOException from the copy propagates to perform, which records it as a failed
            // file.
            Util.copyFile(from, to);
            // A source file that cannot be deleted only produces a warning. perform still deletes
            // the whole source tree once every file has moved.
            if (from.exists() && !from.delete()) {
                logger.warn("Could not delete source file " + from.getAbsolutePath());
            }
        }
    }
}
