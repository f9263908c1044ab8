/*
 * Frees tray backup files that a running tray still holds open, before the tray is replaced.
 * Matching backups in the install directory are deleted through the Delegate; for those that stay
 * locked, renamed copies from an earlier run are cleared, the locked files are renamed, and after
 * a pause a fresh backup file is created, kept for another pause, and deleted. A last pause comes
 * before the renamed copies are deleted, and whatever can't be removed is handed to the
 * FileCleanupListAdder. The Delegate does the matching, deleting, renaming, file creation and
 * sleeping, while this class lists the directory and orders the steps.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.FileCleanupListAdder;
import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpgradeTrayActivityPreparation implements UpgradeTrayActivity.Preparation {
    /**
     * Every wait lasts this long, so a pass that finds locked files waits up to 30 seconds in all.
     */
    private static final Duration TRAY_TIMER_DELAY = Duration.ofSeconds(10);

    private final Logger logger;
    private final FileCleanupListAdder fileCleanupListAdder;
    private final Delegate delegate;

    public UpgradeTrayActivityPreparation(Logger logger,
                                          FileCleanupListAdder fileCleanupListAdder,
                                          Delegate delegate) {

        this.logger = logger;
        this.fileCleanupListAdder = fileCleanupListAdder;
        this.delegate = delegate;
    }

    @Override
    public void prepareForTrayUpgrade(File installDir, String fileName) {
        logger.info("Preparing for the next tray upgrade");
        releaseTrayIfLocked(installDir, fileName);
    }

    private void releaseTrayIfLocked(File installDir, String fileName) {
        List<File> collectedBackups = collectMatchingBackupFilesFrom(installDir, fileName);

        // deleteFiles returns the files it could not delete; an empty list means nothing was
        // locked and no further step runs.
        List<File> lockedFiles = delegate.deleteFiles(collectedBackups);

        if (!lockedFiles.isEmpty()) {
            // Renamed copies left over from an earlier run are removed first; files that still
            // fail here are not tracked.
            delegate.deleteFiles(collectMatchingRenamedBackupFilesFrom(installDir, fileName));

            // Holds only the files whose rename succeeded, as absolute Files.
            List<File> bakFilesThatWereRenamedSuccessfully = renameFilesToArmTrayUpgrade(lockedFiles);

            // Continues only when every locked file was renamed; otherwise each locked file
            // missing from the renamed list goes to cleanup and no waiting happens.
            if (bakFilesThatWereRenamedSuccessfully.size() == lockedFiles.size()) {
                logger.info("Waiting for tray/s to become upgradable");
                delegate.sleepUninterruptedFor(TRAY_TIMER_DELAY);

                // The delegate returns the file whether or not it created it, so exists() decides
                // whether the remaining steps run.
                File backupFileToArmUpdating = delegate.createBackupFileToArmUpgrading(installDir, fileName);

                if (backupFileToArmUpdating.exists()) {
                    logger.info("Waiting for previously locked tray instances to launch the trays that are to be upgraded");
                    delegate.sleepUninterruptedFor(TRAY_TIMER_DELAY);

                    // A marker file that can't be deleted now is queued for later cleanup.
                    if (!backupFileToArmUpdating.delete()) {
                        logger.warn("Could not delete file {0} during preparation for tray upgrade, and it may fail as a consequence",
                                backupFileToArmUpdating);
                        fileCleanupListAdder.add(backupFileToArmUpdating);
                    }

                    delegate.sleepUninterruptedFor(TRAY_TIMER_DELAY);

                    logger.info("Deleting renamed tray backups that were previously locked");
                    // After the last wait the renamed copies are deleted again; any that still
                    // fail go to cleanup.
                    List<File> remainingRenamedLockedFiles = delegate.deleteFiles(
                                                            collectMatchingRenamedBackupFilesFrom(installDir, fileName));

                    if (!remainingRenamedLockedFiles.isEmpty()) {
                        logger.info("Could not delete all the renamed tray backups that were locked");
                        remainingRenamedLockedFiles.forEach(fileCleanupListAdder::add);
                    }
                }

            } else {
                logger.warn("Some of the locked tray backup files could not be renamed to arm the tray upgrade, and it may fail as a consequence");
                lockedFiles.stream()
                        .filter(elem -> !bakFilesThatWereRenamedSuccessfully.contains(elem)) /* These could not be renamed successfully */
                        .forEach(fileCleanupListAdder::add);
            }
        }
    }

    private List<File> collectMatchingRenamedBackupFilesFrom(File installDir, String fileName) {
        FileMatcher matcher = delegate.createRenamedBackupFileMatcher(fileName);
        return collectMatchingFiles(installDir, matcher);
    }

    private List<File> collectMatchingBackupFilesFrom(File installDir, String fileName) {
        FileMatcher matcher = delegate.createBackupFileMatcher(fileName);
        return collectMatchingFiles(installDir, matcher);
    }

    /**
     * Lists only the top level of installDir; a listing error is logged and yields an empty list,
     * which every caller treats as no matches.
     */
    private List<File> collectMatchingFiles(File installDir, FileMatcher matcher) {
        try (Stream<Path> paths = Files.list(installDir.toPath())) {
            return paths
                    .map(Path::toFile)
                    .filter(matcher::matches)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.warn(MessageFormat.format("Could not list files in installation directory {0} during tray update preparation", installDir), e);

            return Collections.emptyList();
        }
    }

    /**
     * Each file is made absolute before the delegate renames it, so the returned list holds
     * absolute Files.
     */
    private List<File> renameFilesToArmTrayUpgrade(List<File> files) {
        return files.stream()
                .map(File::getAbsoluteFile)
                .filter(delegate::renameFileToArmTrayUpgrade)
                .collect(Collectors.toList());
    }

    interface Delegate {
        UpgradeTrayActivityPreparation.FileMatcher createBackupFileMatcher(String fileName);

        UpgradeTrayActivityPreparation.FileMatcher createRenamedBackupFileMatcher(String fileName);

        List<File> deleteFiles(List<File> collectedFiles);

        boolean renameFileToArmTrayUpgrade(File file);

        File createBackupFileToArmUpgrading(File installDir, String fileName);

        void sleepUninterruptedFor(Duration duration);
    }

    interface FileMatcher {
        boolean matches(File file);
    }
}
