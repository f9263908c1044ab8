/*
 * Prepares a fresh staging area in the install directory's updates.tmp and unpacks the loaded
 * update archives into it. perform first rejects an empty update set, then empties or creates
 * updates.tmp, creates a minute-stamped subdirectory holding five fixed subdirectories, and gives
 * the updates model one command per target: three archive trees plus the set of extra required
 * files. The resulting paths are exposed through getModel for later activities, including the old
 * directory that holds backups of replaced files. Each failure surfaces as an unchecked exception
 * naming the stage that failed.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.DefaultAppLocations;
import com.jalvelio.backup5.updater.model.UnpackFilesCommand;
import com.jalvelio.backup5.updater.model.UnpackModel;
import com.jalvelio.backup5.updater.model.UnpackTreeCommand;
import com.jalvelio.backup5.updater.model.UpdatesModel;
import com.jalvelio.backup5.updater.services.UpdatesService;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.jalvelio.backup5.updater.util.PrintLogger;
import com.jalvelio.backup5.updater.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds up directory structure in the updates temp directory. Unpacks jars into respective directories. Creates dir for old files.
 *
 */
public class UnpackJarsActivity extends AbstractUpdaterActivity {
    /**
     * Name of the staging root directly under the install dir; its contents are cleared on every
     * run.
     */
    public static final String UPDATE_TEMP_DIR_NAME = "updates.tmp";

    /**
     * Minute resolution, so two runs in the same minute choose the same subdirectory name.
     */
    private static final DateFormat SUB_DIR_NAME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HHmm");

    private static final String DIR_NAME_IN_JAR_MAIN = "updates"; // location in .jar
    private static final String DIR_NAME_IN_JAR_CONFIG = "config-updates";
    private static final String DIR_NAME_IN_JAR_TEMPLATES = "templates";
    private static final String SPECIAL_DIR_NAME = "special-updates";
    private static final String BACKUP_DIR_NAME = "old"; // backups of old files are stored here

    private final UpdatesModel updatesModel;
    /**
     * File names passed to UnpackFilesCommand for the special-updates directory; main passes an
     * empty set.
     */
    private final Set<String> extraRequiredFiles;

    private File unpackRootLocation;

    private File mainUnpackLocation;  // nested under unpackRootLocation
    private File configUnpackLocation;  // nested under unpackRootLocation
    private File templateUnpackLocation;  // nested under unpackRootLocation
    private File specialUnpackLocation;  // nested under unpackRootLocation
    private File backupLocation;  // nested under unpackRootLocation

    public UnpackJarsActivity(Logger logger, UpdatesModel updatesModel, Set<String> extraRequiredFiles) {
        super(logger);
        this.updatesModel = updatesModel;
        this.extraRequiredFiles = extraRequiredFiles;
    }

    /**
     * Every path is null until perform has run prepUnpackLocations.
     */
    public UnpackModel getModel() {
        return new UnpackModel(unpackRootLocation, mainUnpackLocation, configUnpackLocation, templateUnpackLocation, specialUnpackLocation, backupLocation);
    }

    @Override
    public void perform() {
      // Checked before anything touches the disk, so an empty update set leaves updates.tmp
      // unchanged.
      if (updatesModel.isEmpty()) {
           throw new NoUpdatesException();
        }

        try {
            prepUnpackLocations();
        } catch (IOException e) {
            throw new UnpackPrepFailedException(e);
        }

        logger.info("Temporary unpack location for install dir relative files = " + mainUnpackLocation);
        logger.info("Temporary unpack location for config files = " + configUnpackLocation);
        logger.info("Temporary unpack location for template files = " + templateUnpackLocation);
        logger.info("Temporary unpack location for special files = " + specialUnpackLocation);

        try {
            // Each command pairs a directory inside the archives, or a set of file names, with its
            // target directory; the old directory gets no command and stays empty here.
            updatesModel.unpack(
                    new UnpackTreeCommand(DIR_NAME_IN_JAR_MAIN, mainUnpackLocation)
                    , new UnpackTreeCommand(DIR_NAME_IN_JAR_CONFIG, configUnpackLocation)
                    , new UnpackTreeCommand(DIR_NAME_IN_JAR_TEMPLATES, templateUnpackLocation)
                    , new UnpackFilesCommand(extraRequiredFiles, specialUnpackLocation)
            );
        } catch (IOException e) {
            throw new UnpackFailedException(e);
        }
    }

    // Empties or creates updates.tmp, then creates a subdirectory named with SUB_DIR_NAME_FORMAT
    // holding the unpack and backup directories.
    private void prepUnpackLocations() throws IOException {
        // getLocations must already be set through setLocations, as main shows.
        unpackRootLocation = new File(getLocations().getInstallDir(), UPDATE_TEMP_DIR_NAME);

        // Leftover content from a previous run is cleared; a failure only warns, so stale files
        // may remain beside the new subdirectory.
        if (unpackRootLocation.exists()) {
            try {
                Util.forceDirectoryEmpty(unpackRootLocation);
            } catch (Exception e) {
                // Not fatal (e.g. locked files in the temp dir), so just warn and continue.
                logger.warn("Could not empty update temp dir [" + unpackRootLocation.getAbsolutePath()+ "]. Continuing nevertheless");
            }
        } else if (!unpackRootLocation.mkdir() && !unpackRootLocation.isDirectory()) {
            throw new IOException("Could not create directory: " + unpackRootLocation.getAbsolutePath());
        }

        File timestampDir = new File(unpackRootLocation, SUB_DIR_NAME_FORMAT.format(new Date()));

        // As with updates.tmp, a failed mkdir is accepted when the directory exists anyway, which
        // happens when emptying failed within the same minute.
        if (!timestampDir.mkdir() && !timestampDir.isDirectory()) {
            throw new IOException("Could not create directory: " + timestampDir.getAbsolutePath());
        }

        mainUnpackLocation = new File(timestampDir, DIR_NAME_IN_JAR_MAIN);
        configUnpackLocation = new File(timestampDir, DIR_NAME_IN_JAR_CONFIG);
        templateUnpackLocation = new File(timestampDir, DIR_NAME_IN_JAR_TEMPLATES);
        specialUnpackLocation = new File(timestampDir, SPECIAL_DIR_NAME);
        backupLocation = new File(timestampDir, BACKUP_DIR_NAME);

        // Plain mkdir with no existence check, so if the timestamped directory survived a failed
        // emptying, these subdirectories already exist and preparation fails.
        if (!mainUnpackLocation.mkdir()) {
            throw new IOException("Could not create directory: " + mainUnpackLocation.getAbsolutePath());
        }

        if (!configUnpackLocation.mkdir()) {
            throw new IOException("Could not create directory: " + configUnpackLocation.getAbsolutePath());
        }

        if (!templateUnpackLocation.mkdir()) {
            throw new IOException("Could not create directory: " + templateUnpackLocation.getAbsolutePath());
        }

        if (!specialUnpackLocation.mkdir()) {
            throw new IOException("Could not create directory: " + specialUnpackLocation.getAbsolutePath());
        }

        if (!backupLocation.mkdir()) {
            throw new IOException("Could not create directory: " + backupLocation.getAbsolutePath());
        }
    }

    /**
     * Thrown by perform when the updates model is empty; like the other two it is private, so
     * callers can only catch it as a RuntimeException.
     */
    private static class NoUpdatesException extends RuntimeException {
        NoUpdatesException() {
            super("No update files to unpack");
        }
    }

    private static class UnpackPrepFailedException extends RuntimeException {
        UnpackPrepFailedException(IOException cause) {
            super("Could not prepare unpack locations", cause);
        }
    }

    private static class UnpackFailedException extends RuntimeException {
        UnpackFailedException(IOException cause) {
            super("Could not unpack jars", cause);
        }
    }

    /********************** DEBUG HOOK *************************/
    public static void main(String[] args) {
        // Runs against the working directory: loads updates from it, stages them under
        // ./install-dir with no extra files, then extracts the JRE from the main unpack location
        // as for Linux.
        File baseDir = new File(System.getProperty("user.dir"));
        PrintLogger logger = new PrintLogger(new PrintWriter(System.out));
        UpdatesService updatesService = new UpdatesService(logger);
        UpdatesModel updatesModel = updatesService.load(baseDir);
        Set<String> requiredFiles = new HashSet<>();
        UnpackJarsActivity unpackActivity = new UnpackJarsActivity(logger, updatesModel, requiredFiles);
        AppLocations locations = new DefaultAppLocations(new File(baseDir, "install-dir"));
        locations.getInstallDir().mkdirs();
        unpackActivity.setLocations(locations);
        unpackActivity.perform();

        ExtractJreActivity eJre = new ExtractJreActivity(logger, unpackActivity.getModel().getMainUnpackLocation(), Os.LINUX);
        eJre.setLocations(locations);
        eJre.perform();
    }

}
