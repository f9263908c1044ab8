/*
 * Replaces the tray executable in the install directory with the one staged in the update
 * directory. perform reads the current tray name from the installed tray.properties, hands it to
 * the Preparation, then tries to delete every known tray file; a file that cannot be deleted is
 * taken as a running tray. It installs the staged tray.properties, then decides whether to move
 * the running file out of the way and whether the new tray should also take the old file's path.
 * Files are installed by hard link or copy, and the staged source is removed after its last
 * install.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Shredder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

public class UpgradeTrayActivity extends AbstractUpdaterActivity {

    private final File updateDir;
    private final Shredder shredder;
    private static final String SE_RUNNER_EXE = "SERunner.exe";
    private final Preparation upgradeTrayActivityPreparation;

    private static final String A5_TRAY_EXE = "A5Tray.exe";

    public UpgradeTrayActivity(Logger logger,
                        File updateDir,
                        Shredder shredder,
                        Preparation upgradeTrayActivityPreparation) {

        super(logger);
        this.updateDir = updateDir;
        this.shredder = shredder;
        this.upgradeTrayActivityPreparation = upgradeTrayActivityPreparation;
    }

    @Override
    public void perform() {
        File installDir = getLocations().getInstallDir();

        // When the installed tray.properties names no file, the Preparation is skipped and only
        // the two fixed names are searched.
        TrayPropertiesModel trayPropertiesModel = TrayPropertiesModel.load(logger, installDir);

        Optional<String> optApplicationFileName = trayPropertiesModel.getApplicationFilename();
        optApplicationFileName.ifPresent(fileName ->
                upgradeTrayActivityPreparation.prepareForTrayUpgrade(installDir, fileName));

        // Search order is the configured name, then SERunner.exe, then A5Tray.exe; a configured
        // name equal to either, ignoring case, is searched only once.
        TrayNameSet trayNames = new TrayNameSet();
        optApplicationFileName.ifPresent(trayNames::add);
        trayNames.add(SE_RUNNER_EXE);
        trayNames.add(A5_TRAY_EXE);

        File oldTrayFile = null;
        for (String trayName : trayNames) {
            File trayFile = new File(installDir, trayName);
            logger.info("Searching for tray: " + trayFile.getName());
            if (trayFile.exists()) {
                if (trayFile.delete()) {
                    logger.info("Tray deleted: " + trayFile.getName());
                } else {
                    logger.info("Tray running: " + trayFile.getName());
                    // Only the first file that fails to delete is kept as the old tray; later
                    // locked ones are just logged.
                    if (oldTrayFile == null) {
                        oldTrayFile = trayFile;
                    }
                }
            }
        }

        // The staged tray.properties must name the new tray; otherwise this throws before the
        // installed tray.properties is changed.
        String newTrayName = TrayPropertiesModel.load(logger, updateDir)
                .getApplicationFilename()
                .orElseThrow(() -> new IllegalStateException("missing tray.properties"));

        logger.info("Installing tray.properties to arm auto rename the tray");
        // The staged file is linked or copied into place and its source deleted, before any tray
        // binary is installed.
        install(updateDir.toPath().resolve("tray.properties"), installDir.toPath().resolve("tray.properties"), true);

        boolean renameOld;
        boolean bootstrapOld;

        // Nothing running means the new tray is installed under its own name; a running tray with
        // the same name, ignoring case, is moved aside and replaced in place; a running tray with
        // another name is moved aside, and when it is SERunner.exe or A5Tray.exe the new tray also
        // takes its old path.
        if (oldTrayFile == null) {
            logger.info("Tray not running");
            renameOld = false;
            bootstrapOld = false;
        } else if (newTrayName.equalsIgnoreCase(oldTrayFile.getName())) {
            logger.info("Tray name unchanged");
            renameOld = true;
            bootstrapOld = false;
        } else {
            logger.info("Tray name changed");
            if (SE_RUNNER_EXE.equalsIgnoreCase(oldTrayFile.getName()) || A5_TRAY_EXE.equalsIgnoreCase(oldTrayFile.getName())) {
                renameOld = true;
                bootstrapOld = true;
            } else {
                renameOld = true;
                bootstrapOld = false;
            }
        }

        Path updateTrayPath = updateDir.toPath().resolve(newTrayName);

        // The staged tray is kept here because it is installed a second time below.
        if (bootstrapOld) {
            Path targetPath = installDir.toPath().resolve(newTrayName);
            logger.info("Install new tray (the location unoccupied): " + targetPath);
            install(updateTrayPath, targetPath, false);
        }

        // Runs only when a tray was found running, so oldTrayFile is non-null here.
        if (renameOld) {
            Path targetPath = oldTrayFile.toPath();
            logger.info("Rename the old tray: " + targetPath);
            shredder.deleteOrRenameIfLocked(installDir, oldTrayFile);
        }

        // E.g. old A5Tray.exe and new name X.exe leave both X.exe and A5Tray.exe holding the new
        // tray; this second install deletes the staged file.
        if (bootstrapOld) {
            Path targetPath = oldTrayFile.toPath();
            logger.info("Install the bootstrap tray: " + targetPath);
            install(updateTrayPath, targetPath, true);
        } else {
            Path targetPath = installDir.toPath().resolve(newTrayName);
            logger.info("Install new tray (the location was just vacated): " + targetPath);
            install(updateTrayPath, targetPath, true);
        }
    }

    /**
     * Tries a hard link first and falls back to a copy that replaces an existing target. A failed
     * copy is logged and thrown. When deleteSourcePath is set and the install succeeded, the source
     * is then removed if it is a regular file.
     */
    private void install(Path sourcePath, Path targetPath, boolean deleteSourcePath) {
        try {
            // createLink fails when the target already exists, when the platform has no link
            // support, or when source and target are on different file stores; the copy then
            // overwrites the target.
            Files.createLink(targetPath, sourcePath);
        } catch (IOException | UnsupportedOperationException ex) {
            // fallback to copy
            try {
                Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex2) {
                logger.error("Could not install {0} into {1}", sourcePath, targetPath);
                throw new UncheckedIOException(ex2);
            }
        }
        if (deleteSourcePath && Files.isRegularFile(sourcePath)) {
            try {
                Files.delete(sourcePath);
            } catch (IOException ex) {
                logger.error("Could not remove source {0}", sourcePath, ex);
            }
        }
    }

    /**
     * Keeps names in insertion order and drops any name equal to an earlier one ignoring case,
     * e.g. adding A5Tray.exe then a5tray.EXE yields one entry.
     */
    private static class TrayNameSet implements Iterable<String> {

        private final TreeSet<String> known = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        private final List<String> names = new ArrayList<>();

        public void add(String name) {
            if (known.add(name)) {
                names.add(name);
            }
        }

        @Override
        public Iterator<String> iterator() {
            return names.iterator();
        }
    }

    /**
     * Called with the install directory and the current tray file name before any tray file is
     * deleted.
     */
    interface Preparation {
        void prepareForTrayUpgrade(File installDir, String fileName);
    }
}
