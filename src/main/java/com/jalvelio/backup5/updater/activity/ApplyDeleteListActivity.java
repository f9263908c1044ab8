/*
 * Deletes the files named in a delete list bundled on the classpath, passing it to Deleter with
 * comments stripped by CommentRemovingReader. Files the Deleter could only rename are kept, so the
 * caller can fetch them with getFilesToCleanupLater once perform has run.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.deleter.Deleter;
import com.jalvelio.backup5.updater.util.FileSystemOps;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Os;
import com.talrotro.shared.util.CommentRemovingReader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

public class ApplyDeleteListActivity extends AbstractUpdaterActivity {
	private static final String DELETE_LIST_NAME = "/com/jalvelio/backup5/updater/deletelist.json";

	private final AppLocations appLocations;
	private final Os os;
	private final FileSystemOps fileSystemOps;

	/**
	 * Starts as an empty list and stays empty when the resource is missing or deletion throws
	 * before the list is fetched.
	 */
	private List<Path> filesToCleanupLater = Collections.emptyList();

	public ApplyDeleteListActivity(AppLocations appLocations, Os os, FileSystemOps fileSystemOps, Logger logger) {
		super(logger);
        this.appLocations = appLocations;
        this.os = os;
        this.fileSystemOps = fileSystemOps;
	}

	@Override
	public void perform() {
		Deleter del = new Deleter(appLocations, os, fileSystemOps, logger);
        InputStream resource = ApplyDeleteListActivity.class.getResourceAsStream(DELETE_LIST_NAME);
        // A missing resource is logged and skipped instead of failing the update.
        if (null == resource) {
            logger.error("Unable to find " + "deletelist.json");
            return;
        }

		// try-with-resources closes the reader chain and with it the underlying resource stream.
		try (final Reader delistResource = new CommentRemovingReader(new BufferedReader(new InputStreamReader(resource)))) {
			del.deleteFromList(delistResource);
			filesToCleanupLater = del.getFilesRenamedForLaterDeletion();
		} catch (Exception e) {
			logger.error("Error deleting files in the delete list", e);
		}
	}

	public List<Path> getFilesToCleanupLater() {
		return filesToCleanupLater;
	}
}
