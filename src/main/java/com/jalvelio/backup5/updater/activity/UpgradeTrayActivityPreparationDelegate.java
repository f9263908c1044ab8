/*
 * Performs the file operations that the tray-upgrade preparation sequences: name matching,
 * deleting, renaming with numbered suffixes, creating the backup marker and sleeping. Backups are
 * named <tray>.bak with optional digits, and renamed ones add .deleteMe with optional digits, e.g.
 * a5tray.exe.bak2.deleteme0. Matching lowercases both the pattern and the file name, so case is
 * ignored. Failures are logged and reported through return values rather than thrown.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class UpgradeTrayActivityPreparationDelegate implements UpgradeTrayActivityPreparation.Delegate {
    private static final String BAK_FILE_EXT = "bak";
    private static final String RENAMED_BAK_FILE_EXT = "deleteMe";

    private final Logger logger;

    public UpgradeTrayActivityPreparationDelegate(Logger logger) {
        this.logger = logger;
    }

    private static String delimitBackupRegex(String fileName) {
        return fileName.replace(".", "\\.");
    }

    private static String delimitedBackupFileRegex(String fileName) {
        // For A5Tray.exe this gives A5Tray\.exe\.bak[0-9]*, which matches A5Tray.exe.bak and
        // A5Tray.exe.bak12 but not A5Tray.exe.bak.old.
        return delimitBackupRegex(fileName) + "\\." + BAK_FILE_EXT + "[0-9]*";
    }

    private static String delimitedRenamedBackupFileRegex(String fileName) {
        // Extends the backup pattern, matching e.g. A5Tray.exe.bak0.deleteMe3.
        return delimitedBackupFileRegex(fileName) + "\\." + RENAMED_BAK_FILE_EXT + "[0-9]*";
    }

    private UpgradeTrayActivityPreparation.FileMatcher createRegexFileMatcher(String regex) {
        // String.matches needs the whole name to match, so names with extra text before or after
        // the pattern are left out.
        return file -> file.getName()
                .toLowerCase()
                .matches(regex);
    }

    public UpgradeTrayActivityPreparation.FileMatcher createBackupFileMatcher(String fileName) {
        return createRegexFileMatcher(delimitedBackupFileRegex(fileName).toLowerCase());
    }

    public UpgradeTrayActivityPreparation.FileMatcher createRenamedBackupFileMatcher(String fileName) {
        return createRegexFileMatcher(delimitedRenamedBackupFileRegex(fileName).toLowerCase());
    }

    @Override
    public List<File> deleteFiles(List<File> files) {
        // Files.delete throws for a locked file and also for a missing one, so both count as not
        // deleted.
        Predicate<File> fileIsDeleted = file -> {
                try {
                    logger.debug("Deleting file {0} as part of tray update preparation", file);
                    Files.delete(file.toPath());
                    return true;
                } catch (IOException e) {
                    logger.debug(MessageFormat.format("Could not delete file {0}", file), e);
                    return false;
                }
            };

        // Returns the files that could not be deleted; an empty result means every deletion
        // worked.
        return files.stream()
                .filter(fileIsDeleted.negate())
                .collect(Collectors.toList());
    }

    private Path createRenamedBakPath(Path sourcePath, int nthRetry) {
        String sourcePathFileName = sourcePath.getFileName().toString();
        return sourcePath.getParent().resolve(sourcePathFileName + "." + RENAMED_BAK_FILE_EXT + nthRetry);
    }

    @Override
    public boolean renameFileToArmTrayUpgrade(File file) {
        Path sourcePath = Paths.get(file.getAbsolutePath());
        // Attempts start at suffix 0, e.g. X.bak0 becomes X.bak0.deleteMe0, then X.bak0.deleteMe1
        // if that name is taken.
        Path targetPath = createRenamedBakPath(sourcePath, 0);

        try {
            boolean renameSuccessful = false;

            int i = 0;
            // Every failed renameTo whose target already exists moves on to the next suffix, 0, 1, 2
            // and so on. The loop ends when a rename succeeds, fails for another reason, or an
            // exception is thrown.
            while(!renameSuccessful) {
                logger.info("Renaming file {0} to {1} as part of arming tray update", sourcePath, targetPath);
                // Returns false if the rename fails, e.g. when the target path already exists
                renameSuccessful = file.renameTo(targetPath.toFile());

                if (!renameSuccessful) {
                    if (!Files.exists(targetPath)) {
                        logger.warn("Could not rename file {0} to {1}", sourcePath, targetPath);
                        return false;
                    }
                    logger.info("Could not rename file {0} to {1}. The file already exists", sourcePath, targetPath);
                    targetPath = createRenamedBakPath(sourcePath, i + 1);
                }
                i++;
            }

            return true;
        } catch(Exception exception) {
            logger.warn(MessageFormat.format("Could not rename file {0} to {1}", sourcePath, targetPath), exception);
            return false;
        }
    }

    @Override
    public File createBackupFileToArmUpgrading(File installDir, String fileName) {
        // The name has the .bak0 form that createBackupFileMatcher matches.
        File file = new File(installDir, fileName +  ".bak0");

        logger.info("Creating backup file {0} to start tray updating", file);

        try {
            // An existing file is left as it is and still returned, so the caller's exists() check
            // passes either way.
            if (!file.createNewFile()) {
                logger.warn("Could not create backup file {0} to start tray updating. File already exists", file);
            }
        } catch (IOException e) {
            logger.warn(MessageFormat.format("Could not create backup file {0} to start tray updating", file), e);
        }

        return file;
    }

    @Override
    public void sleepUninterruptedFor(java.time.Duration duration) {
        // Elapsed time is measured from the start, so after an interrupt only the remainder is
        // slept, e.g. a 10000 ms wait interrupted at 4000 ms sleeps about 6000 ms more.
        long sleepDurationInMillis = duration.toMillis();
        Instant startTime = Instant.now();
        long elapsedInMillis = 0;

        // Keep sleeping for the remaining time if interrupted
        while (elapsedInMillis < sleepDurationInMillis) {
            try {
                Thread.sleep(sleepDurationInMillis - elapsedInMillis);
                // A full sleep sets elapsed to the target, ending the loop without reading the
                // clock again.
                elapsedInMillis = sleepDurationInMillis;
            } catch (InterruptedException e) {
                elapsedInMillis = java.time.Duration.between(startTime, Instant.now()).toMillis();
            }
        }
    }
}
