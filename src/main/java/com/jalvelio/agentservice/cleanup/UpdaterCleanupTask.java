/*
 * Processes two cleanup list files from the installation directory, updater first and then
 * converter. Each list is parsed and verified first. A list whose signature does not match is
 * deleted without acting on any entry. For a verified list, every entry is deleted, and the list
 * file is removed only when all deletions succeed, so a partly failed list stays for a later run.
 * Exceptions are caught per list, so a failure in the first list does not stop the second.
 */
package com.jalvelio.agentservice.cleanup;

import com.jalvelio.cleanup.services.UpdaterCleanupService;
import com.jalvelio.shared.startup.AppLocations;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdaterCleanupTask
		implements UpdaterCleanupService {
	private static final String UPDATER_CLEANUP_LIST_NAME = "updater-cleanup.list";
	private static final String CONVERTER_CLEANUP_LIST_NAME = "converter-cleanup.list";

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdaterCleanupTask.class);

	private final FileServices fileServices;
	private final File installationPath;

	@Autowired
	public UpdaterCleanupTask(FileServices fileServices, AppLocations appLocations) {
		this.fileServices = fileServices;
		this.installationPath =
				Preconditions.checkNotNull(appLocations.getInstallDir(), "installationPath");
	}

	public void run() {
		LOGGER.info("Updater cleanup starting.");
		cleanup(UPDATER_CLEANUP_LIST_NAME);
		cleanup(CONVERTER_CLEANUP_LIST_NAME);
		LOGGER.info("Updater cleanup finished.");
	}

	private void cleanup(String cleanupFileName) {
		try {
			File cleanupListFile = new File(installationPath, cleanupFileName);
			if (!fileServices.isFile(cleanupListFile)) {
				LOGGER.info(
						"Cleanup list does not exist. (path="
								+ cleanupListFile.getAbsolutePath() + ")");
				return;
			}

			UpdaterCleanupList list = UpdaterCleanupList.parse(fileServices, cleanupListFile);

			// A list that fails verification is removed so that it is not checked again on the
			// next run.
			if (!list.verify()) {
				LOGGER.warn("Cleanup list does not match signature.");

				if (!fileServices.delete(cleanupListFile)) {
					LOGGER.warn(
							"Could not delete cleanup list. (path="
									+ cleanupListFile.getAbsolutePath() + ")");
				}

				return;
			}

			// When any entry fails, the list file is kept so that the remaining entries can be
			// retried later.
			if (deleteListFiles(list)) {
				deleteCleanupFile(cleanupListFile);
			} else {
				LOGGER.warn(
						"Could not delete all the files in the cleanup list. (path="
								+ cleanupListFile.getAbsolutePath() + ")");
			}
		} catch (Exception ex) {
			LOGGER.error("Updater cleanup failed.", ex);
		}
	}

	/**
	 * A failed delete is only logged.
	 */
	private void deleteCleanupFile(File cleanupListFile) {
		LOGGER.info("Deleting '" + cleanupListFile.getAbsolutePath() + "'");
		if (!fileServices.delete(cleanupListFile)) {
			LOGGER.warn(
					"Could not delete cleanup list. (path="
							+ cleanupListFile.getAbsolutePath() + ")");
		}
	}

	/**
	 * An entry without '*' is deleted recursively. An entry with '*' is split at the first '*':
	 * the part before it is the directory and the rest is the glob. For example, "lib/old*.jar"
	 * gives the directory "lib/" and the glob "old*.jar". Only the directory's direct children
	 * whose names match are deleted, using File.delete, so a matching non-empty directory fails.
	 * Processing continues after failures, and the method returns false if any failed.
	 */
	private boolean deleteListFiles(UpdaterCleanupList list) {
		boolean success = true;
		for (String filePath : list) {
			int wildcard = filePath.indexOf("*");
			if (wildcard == -1) {
				if (!deleteFileOrDirectoryRecursively(filePath)) {
					success = false;
				}
			} else {
				String dir = filePath.substring(0, wildcard);
				String glob = filePath.substring(wildcard, filePath.length());

				try (DirectoryStream<Path> stream = fileServices.newDirectoryStream(Paths.get(dir), glob)) {
					for (Path path : stream) {
						LOGGER.info("Deleting '" + path + "'");
						if (!fileServices.delete(path.toFile())) {
							LOGGER.warn("Cleanup of '" + path + "' failed.");
							success = false;
						}
					}
				} catch (IOException e) {
					success = false;
					LOGGER.warn("Could not cleanup files for entry. (path=" + filePath + ")", e);
				}
			}
		}

		return success;
	}

	/**
	 * Deletes depth-first, children before the entry itself, because File.delete fails on a
	 * non-empty directory. A path that does not exist counts as success. A relative path resolves
	 * against the working directory, not the installation directory.
	 */
	private boolean deleteFileOrDirectoryRecursively(String filePath) {
		boolean success = true;

		File file = new File(filePath);
		if (fileServices.exists(file)) {
			if (fileServices.isDirectory(file)) {
				File[] files = fileServices.listFiles(file);

				// A null listing skips the children, and the delete of the directory itself then
				// fails.
				if (files != null) {
					for (File child : files) {
						if (!deleteFileOrDirectoryRecursively(child.getAbsolutePath())) {
							success = false;
						}
					}
				}
			}

			LOGGER.info("Deleting '" + filePath + "'");
			if (!fileServices.delete(file)) {
				LOGGER.warn("Cleanup of '" + filePath + "' failed.");
				success = false;
			}
		} else {
			LOGGER.info("Skipping '" + filePath + "', since it does not exist.");
		}

		return success;
	}
}
